// Stand-in for the host platform: the collection of a multilingual field's texts by language (the field itself is a
// DynamicProperty of type "multilang" whose value is an OrmLocaleValue).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty(DynamicObjectType parent, String name) {
        super(parent, name, null, null);
    }
}
