// Stand-in for the host platform: the data model of an open form: one data entity of the form's entity type (new
// or loaded from the store), its entries with a current row each, entry filters, and setValue firing
// propertyChanged (old and new value; a multilingual field's new value is a LocaleDynamicObjectCollection) unless
// the model is being initialised.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class BaseModel implements IDataModel {
    private final String entityNumber;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, EntryQueryParam> entryFilters = new HashMap<>();
    private int initDepth;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };

    public BaseModel(String entityNumber, String pageId, Map<String, Object> params) {
        this.entityNumber = entityNumber;
        this.type = EntityMetadataCache.getDataEntityType(entityNumber);
        this.data = new DynamicObject(type);
    }

    /** A new data entity of the entity type, with the fields' default values; it becomes the model's data. */
    public Object createNewData() {
        // Only org fields get a value here, unlike the host, which gives every field the default
        // its metadata names.
        data = new DynamicObject(type);
        // an org field of new data starts with the current org
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicComplexProperty
                    && "bos_org".equals(((DynamicComplexProperty) property).getBaseEntityId())) {
                data.set(property.getName(), RequestContext.get().getOrgId());
            }
        }
        currentRows.clear();
        entryFilters.clear();
        return data;
    }

    /** Loads the stored data entity of this key into the model. */
    public void load(Object pk) {
        DynamicObject loaded = DataStore.load(entityNumber, pk);
        if (loaded == null) {
            throw new KDBizException("The data " + pk + " of " + entityNumber + " does not exist.");
        }
        data = loaded;
        currentRows.clear();
        entryFilters.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The view listens to the changes of values. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The entry that declares the field, or null for a header field. */
    public String entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (Map.Entry<String, Object> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type && ((DynamicObjectType) entity.getValue()).getProperty(field) != null) {
                return entity.getKey();
            }
        }
        return null;
    }

    /** With a row index, the entry that declares the field (even one the header has too, as "id"), else the header. */
    private String entryOf(String field, int rowIndex) {
        if (rowIndex >= 0) {
            for (Map.Entry<String, Object> entity : type.getAllEntities().entrySet()) {
                if (entity.getValue() != type && ((DynamicObjectType) entity.getValue()).getProperty(field) != null) {
                    return entity.getKey();
                }
            }
        }
        return entryOf(field);
    }

    public boolean isEntry(String key) {
        return !key.equals(type.getName()) && type.getAllEntities().containsKey(key);
    }

    /** The entry holding this entry (for a sub-entry), or null. */
    private String parentEntryOf(String entryKey) {
        for (Map.Entry<String, Object> entity : type.getAllEntities().entrySet()) {
            if (entity.getValue() != type
                    && ((DynamicObjectType) entity.getValue()).getProperty(entryKey) instanceof DynamicCollectionProperty) {
                return entity.getKey();
            }
        }
        return null;
    }

    /** The rows of the entry (of a sub-entry: those under the current row of its entry). */
    private DynamicObjectCollection rows(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = rows(parent);
        int parentRow = getEntryCurrentRowIndex(parent);
        if (parentRow < 0) {
            return new DynamicObjectCollection((DynamicObjectType) type.getAllEntities().get(entryKey), null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String name) {
        if (isEntry(name)) {
            return rows(name);
        }
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(name, row);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name, rowIndex);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = rows(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name, rowIndex);
        DynamicObject target;
        if (entry == null) {
            target = data;
        } else {
            DynamicObjectCollection rows = rows(entry);
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                throw new KDBizException("Row " + rowIndex + " of entry " + entry + " does not exist.");
            }
            target = rows.get(rowIndex);
        }
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(name);
        Object oldValue = snapshot(target.get(name));
        assign(target, property, name, value);
        Object newValue = target.get(name);
        if (initDepth == 0 && property != null && changed(oldValue, newValue)) {
            Object eventValue = DynamicProperty.isLocale(property) ? localeRows(name, (OrmLocaleValue) newValue) : newValue;
            ChangeData change = new ChangeData(Math.max(rowIndex, 0), target, oldValue, eventValue);
            changeListener.accept(new PropertyChangedArgs(property, new ChangeData[]{change}));
        }
    }

    private static void assign(DynamicObject target, IDataEntityProperty property, String name, Object value) {
        if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getBaseEntityId() != null) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
            rows.clear();
            for (Object key : keys(value)) {
                rows.addNew().set("fbasedataid", key);
            }
        } else if (DynamicProperty.isLocale(property) && value instanceof LocaleDynamicObjectCollection) {
            OrmLocaleValue localeValue = new OrmLocaleValue();
            for (DynamicObject row : (LocaleDynamicObjectCollection) value) {
                localeValue.put(row.getString("localeid"), row.getString(name));
            }
            target.set(name, localeValue);
        } else {
            target.set(name, value);
        }
    }

    /** The keys a multi-basedata value names: keys, data entities, their rows, or a comma separated text. */
    private static List<Object> keys(Object value) {
        List<Object> keys = new ArrayList<>();
        Collection<?> items = value == null ? new ArrayList<>() : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value
                : value instanceof String ? Arrays.asList(((String) value).split(",")) : Arrays.asList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) item;
                Object ref = object.getDynamicObjectType().getProperty("fbasedataid") != null ? object.get("fbasedataid") : object;
                item = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            if (item != null && !item.toString().trim().isEmpty()) {
                keys.add(item instanceof String ? ((String) item).trim() : item);
            }
        }
        return keys;
    }

    private static Object snapshot(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(source.getDynamicObjectType(), source.getParent());
            copy.addAll(source);
            return copy;
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((OrmLocaleValue) value);
            return copy;
        }
        return value;
    }

    private static boolean changed(Object oldValue, Object newValue) {
        return !Objects.equals(comparable(oldValue), comparable(newValue));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                keys.add(comparable(row.getDynamicObjectType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row));
            }
            return keys;
        }
        if (value instanceof OrmLocaleValue) {
            return new HashMap<>((OrmLocaleValue) value);
        }
        return value;
    }

    /** The rows (one a language: "localeid" and the text) a multilingual change carries. */
    private static LocaleDynamicObjectCollection localeRows(String name, OrmLocaleValue value) {
        DynamicObjectType rowType = new DynamicObjectType(name + "_locale");
        rowType.addProperty(new DynamicProperty(rowType, "localeid", "text", null));
        rowType.addProperty(new DynamicProperty(rowType, name, "text", null));
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, null);
        for (Map.Entry<String, String> entry : value.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                DynamicObject row = rows.addNew();
                row.set("localeid", entry.getKey());
                row.set(name, entry.getValue());
            }
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        numberRows(rows);
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** Entry rows carry their 1-based position in "seq". */
    private static void numberRows(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        numberRows(rows);
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        numberRows(rows);
    }

    /** Only the rows meeting the filter are shown; the data keeps every row. */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
        entryFilters.put(entryKey, param);
    }

    /** Whether the row of the entry is shown under the entry's filter. */
    public boolean isRowShown(String entryKey, DynamicObject row) {
        EntryQueryParam param = entryFilters.get(entryKey);
        return param == null || param.test(row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
