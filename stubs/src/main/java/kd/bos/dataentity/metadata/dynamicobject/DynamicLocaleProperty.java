// Stand-in for the host platform: a multilingual text property; the value is an OrmLocaleValue.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty(DynamicObjectType parent, String name) {
        super(parent, name, null, null);
    }
}
