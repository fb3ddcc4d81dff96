// Stand-in for the host platform: the type of a data entity or of an entry row, built from entity metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property; a property of field type "pk" becomes the primary key. */
    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        if (property instanceof DynamicProperty && "pk".equals(((DynamicProperty) property).getFieldType())) {
            primaryKey = (DynamicProperty) property;
        }
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }
}
