// Stand-in for the host platform: the row type of a sub-entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryType extends DynamicObjectType {
    public SubEntryType(String name) {
        super(name);
    }
}
