// Stand-in for the host platform: the "parent" property of a tree basedata; long numbers are joined by the delimiter.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParentBasedataProp extends DynamicComplexProperty {
    public ParentBasedataProp(DynamicObjectType parent, String name, String baseEntityId) {
        super(parent, name, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
