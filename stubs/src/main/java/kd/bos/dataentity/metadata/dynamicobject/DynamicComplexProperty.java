// Stand-in for the host platform: a basedata property; the value is the referenced data entity, "<name>_id" its key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty implements IComplexProperty {
    private final String name;
    private final DynamicObjectType parent;
    private String baseEntityId;

    public DynamicComplexProperty(DynamicObjectType parent, String name, String baseEntityId) {
        this.parent = parent;
        this.name = name;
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

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
