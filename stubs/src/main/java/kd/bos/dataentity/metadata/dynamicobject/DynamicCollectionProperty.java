// Stand-in for the host platform: an entry, sub-entry or multi-basedata property; its rows have the item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty implements ICollectionProperty {
    private final String name;
    private final DynamicObjectType parent;
    private final DynamicObjectType itemType;
    private final String baseEntityId;

    public DynamicCollectionProperty(DynamicObjectType parent, String name, DynamicObjectType itemType,
                                     String baseEntityId) {
        this.parent = parent;
        this.name = name;
        this.itemType = itemType;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getParent() {
        return parent;
    }

    @Override
    public Object getItemType() {
        return itemType;
    }

    /** For multi-basedata: the number of the referenced entity; null for entries. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
