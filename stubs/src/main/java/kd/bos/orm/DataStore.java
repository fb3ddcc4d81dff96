// Stand-in for the host platform: the in-memory store, one table of data entities per entity number. Saved
// entities are kept as copies; loads return fresh copies whose basedata are read again from their own tables.
// At start the host's data (data/*.json on the class path: {"entity": .., "rows": [{field: value}]}) is loaded.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final int REFERENCE_DEPTH = 3;

    static {
        for (String text : MetadataDao.readResources("data/")) {
            JSONObject data = JSON.parseObject(text);
            MainEntityType type = EntityMetadataCache.getDataEntityType(data.getString("entity"));
            JSONArray rows = data.getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = new DynamicObject(type);
                fill(object, rows.getJSONObject(i));
                save(object);
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (String key : row.keySet()) {
            Object value = row.get(key);
            IDataEntityProperty property = object.getDynamicObjectType().getProperty(key);
            if (property instanceof DynamicCollectionProperty && value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) value) {
                    DynamicObject child = rows.addNew();
                    if (((DynamicCollectionProperty) property).getBaseEntityId() != null) {
                        child.set("fbasedataid", item);
                    } else {
                        fill(child, (JSONObject) item);
                    }
                }
            } else {
                object.set(key, value);
            }
        }
    }

    private static synchronized Map<Object, DynamicObject> table(String number) {
        return TABLES.computeIfAbsent(number, key -> new LinkedHashMap<>());
    }

    /** Saves the data entity: a new one (and new entry rows) gets its key first. */
    public static synchronized void save(DynamicObject object) {
        assignKeys(object);
        table(object.getDynamicObjectType().getName()).put(object.getPkValue(), copy(object, 0));
        object.getDataEntityState().setFromDatabase(true);
    }

    private static void assignKeys(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            object.set("id", pk instanceof String ? ID.genStringId() : (Object) ID.genLongId());
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getBaseEntityId() == null
                    && ((DynamicCollectionProperty) property).getItemType() != null) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    row.set("seq", seq++);
                    assignKeys(row);
                }
            }
        }
    }

    public static synchronized DynamicObject load(String number, Object pk) {
        return load(number, pk, 0);
    }

    private static DynamicObject load(String number, Object pk, int depth) {
        for (Map.Entry<Object, DynamicObject> entry : table(number).entrySet()) {
            if (QFilter.same(entry.getKey(), pk)) {
                DynamicObject object = copy(entry.getValue(), depth + 1);
                object.getDataEntityState().setFromDatabase(true);
                return object;
            }
        }
        return null;
    }

    /** The stored data entities that meet the filters, in the order given (for example "createtime desc, id"). */
    public static synchronized List<DynamicObject> find(String number, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(number).values())) {
            DynamicObject object = copy(stored, 1);
            object.getDataEntityState().setFromDatabase(true);
            if (QFilter.matches(object, filters)) {
                result.add(object);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result;
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> QFilter.order(first(a, words[0]), first(b, words[0]));
            comparator = comparator.thenComparing(desc ? next.reversed() : next);
        }
        return comparator;
    }

    private static Object first(DynamicObject object, String path) {
        List<Object> values = QFilter.values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    public static synchronized int delete(String number, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : find(number, filters, null)) {
            table(number).remove(object.getPkValue());
            count++;
        }
        return count;
    }

    /** A copy of every table, for a transaction to go back to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    /** Puts every table back as the snapshot held it. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : snapshot.entrySet()) {
            TABLES.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
    }

    /** The basedata of this key, read from its table; a data entity holding only the key when it is not stored. */
    public static synchronized DynamicObject reference(String number, Object pk) {
        return reference(number, pk, 0);
    }

    private static DynamicObject reference(String number, Object pk, int depth) {
        DynamicObject object = depth < REFERENCE_DEPTH ? load(number, pk, depth) : null;
        if (object == null) {
            object = new DynamicObject(EntityMetadataCache.getDataEntityType(number));
            object.set("id", pk);
        }
        return object;
    }

    /** A deep copy; basedata values are read again from their tables. */
    private static DynamicObject copy(DynamicObject source, int depth) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        copyValues(source, target, depth);
        return target;
    }

    private static void copyValues(DynamicObject source, DynamicObject target, int depth) {
        DynamicObjectType type = source.getDynamicObjectType();
        for (String name : new ArrayList<>(source.getValueNames())) {
            Object value = source.get(name);
            IDataEntityProperty property = type == null ? null : type.getProperty(name);
            if (property instanceof DynamicComplexProperty && value instanceof DynamicObject) {
                String number = ((DynamicComplexProperty) property).getBaseEntityId();
                target.set(name, depth == 0 ? value : reference(number, ((DynamicObject) value).getPkValue(), depth));
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), target);
                    target.set(name, rows);
                }
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew(), depth);
                }
            } else if (value instanceof OrmLocaleValue) {
                OrmLocaleValue localeValue = new OrmLocaleValue();
                localeValue.putAll((OrmLocaleValue) value);
                target.set(name, localeValue);
            } else {
                target.set(name, value);
            }
        }
    }
}
