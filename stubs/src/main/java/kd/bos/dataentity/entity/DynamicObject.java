// Stand-in for the host platform: a data entity holding its values by property name. A basedata value is the
// referenced data entity and "<field>_id" reads or sets its key; a dotted name reads through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DynamicProperty && !isReferenceKey(property.getName())) {
                    values.put(property.getName(), ((DynamicProperty) property).newValue());
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * The key is always read from the value named "id", whatever the type's primary key property
     * is called; the platform reads the type's primary key property instead.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** The names holding a value, in the order they were set. */
    public java.util.Set<String> getValueNames() {
        return values.keySet();
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (isReferenceKey(name)) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty property = property(name);
        if (DynamicProperty.isLocale(property)) {
            OrmLocaleValue value = new OrmLocaleValue();
            values.put(property.getName(), value);
            return value;
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty collectionProperty = (DynamicCollectionProperty) property;
            DynamicObjectType itemType = (DynamicObjectType) collectionProperty.getItemType();
            DynamicObjectCollection rows = collectionProperty.getBaseEntityId() == null
                    ? new DynamicObjectCollection(itemType, this) : new MulBasedataDynamicObjectCollection(itemType, this);
            values.put(property.getName(), rows);
            return rows;
        }
        if (property != null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (isReferenceKey(name)) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        IDataEntityProperty property = property(name);
        if (property instanceof DynamicComplexProperty && value instanceof DynamicObject
                && isEmptyKey(((DynamicObject) value).getPkValue())) {
            value = null; // a data entity without a key references nothing
        } else if (property instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = isEmptyKey(value) ? null
                    : DataStore.reference(((DynamicComplexProperty) property).getBaseEntityId(), value);
        } else if (DynamicProperty.isLocale(property) && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue localeValue = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    localeValue.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
                }
            } else if (value != null) {
                localeValue.put(kd.bos.context.RequestContext.get().getLang().name(), value.toString());
            }
            value = localeValue;
        } else if (property instanceof DynamicProperty) {
            value = convert((DynamicProperty) property, value);
        }
        if (property != null) {
            name = property.getName();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value != null) {
            localeValue.put(kd.bos.context.RequestContext.get().getLang().name(), value.toString());
        }
        return localeValue;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private IDataEntityProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    /** Whether the name is "<basedata field>_id", the key of a referenced data entity. */
    private boolean isReferenceKey(String name) {
        return name.endsWith("_id") && property(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
    }

    private static boolean isEmptyKey(Object value) {
        return "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    /** Converts a set value to the field's type, as the host's typed properties do. */
    private static Object convert(DynamicProperty property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        switch (property.getFieldType()) {
            case "pk":
                return property.newValue() instanceof String ? text : text.isEmpty() ? 0L : Long.valueOf(text);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.valueOf(text);
            case "decimal":
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : new Date(Long.parseLong(text));
            case "text":
            case "largetext":
            case "combo":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
