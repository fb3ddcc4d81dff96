// Stand-in for the host platform: a plain-valued property (text, multilingual text, number, boolean, date, combo,
// primary key).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String fieldType;
    private final Object defaultValue;
    private final DynamicObjectType parent;

    public DynamicProperty(DynamicObjectType parent, String name, String fieldType, Object defaultValue) {
        this.parent = parent;
        this.name = name;
        this.fieldType = fieldType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getParent() {
        return parent;
    }

    public String getFieldType() {
        return fieldType;
    }

    /** Whether the property is a multilingual text field: its value is an OrmLocaleValue. */
    public static boolean isLocale(Object property) {
        return property instanceof DynamicProperty && "multilang".equals(((DynamicProperty) property).fieldType);
    }

    /** The value a new data entity starts with; a primary key of default "string" holds text ids, a date of default
     * "now" the current time. */
    public Object newValue() {
        switch (fieldType) {
            case "pk":
                return "string".equals(defaultValue) ? "" : 0L;
            case "integer":
                return defaultValue == null ? 0 : Integer.valueOf(defaultValue.toString());
            case "long":
                return defaultValue == null ? 0L : Long.valueOf(defaultValue.toString());
            case "decimal":
                return defaultValue == null ? BigDecimal.ZERO : new BigDecimal(defaultValue.toString());
            case "boolean":
                return defaultValue != null && Boolean.parseBoolean(defaultValue.toString());
            case "date":
                return "now".equals(defaultValue) ? new java.util.Date() : null;
            case "multilang":
                return new OrmLocaleValue();
            default:
                return defaultValue == null ? "" : defaultValue.toString();
        }
    }
}
