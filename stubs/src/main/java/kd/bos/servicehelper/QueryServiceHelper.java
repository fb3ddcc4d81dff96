// Stand-in for the host platform: queries on the in-memory store. A selector names fields, dotted paths and
// "path as alias"; a basedata gives its key, a multilingual text its text. Selecting an entry's fields gives one
// row per entry row, and the filters then hold for that row.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter... filters) {
        return !DataStore.find(entityName, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBys, top)) {
            keys.add(row.get("id"));
        }
        return keys;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        return () -> {
            Iterator<DynamicObject> iterator = rows.iterator();
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Row next() {
                    return row(iterator.next());
                }
            };
        };
    }

    private static Row row(DynamicObject object) {
        return new Row() {
            @Override
            public String getString(String field) {
                return object.getString(field);
            }

            @Override
            public Long getLong(String field) {
                Object value = object.get(field);
                return value == null ? null : new BigDecimal(value.toString()).longValue();
            }

            @Override
            public Integer getInteger(String field) {
                Object value = object.get(field);
                return value == null ? null : new BigDecimal(value.toString()).intValue();
            }
        };
    }

    /**
     * Every stored data entity of the entity is read and filtered in memory, unlike the platform,
     * which runs the query in the database.
     */
    static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                         int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] words = field.trim().split("\\s+(?i:as)\\s+");
                fields.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String[] field : fields) {
            rowType.addProperty(new DynamicProperty(rowType, field[1], "object", null));
        }
        List<String> entryPath = entryPath(entityName, fields);
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject object : DataStore.find(entityName, null, null)) {
            for (DynamicObject narrowed : expand(object, entryPath, 0)) {
                if (QFilter.matches(narrowed, filters)) {
                    matched.add(narrowed);
                }
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            matched.sort(DataStore.comparator(orderBys));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : matched) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                List<Object> values = QFilter.values(object, field[0]);
                row.set(field[1], values.isEmpty() ? null : values.get(0));
            }
            result.add(row);
        }
        return result;
    }

    /** The longest run of entry keys that a selected field goes through. */
    private static List<String> entryPath(String entityName, List<String[]> fields) {
        List<String> longest = Collections.emptyList();
        for (String[] field : fields) {
            List<String> path = new ArrayList<>();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
            for (String segment : field[0].split("\\.")) {
                Object item = type.getProperty(segment) instanceof kd.bos.dataentity.metadata.ICollectionProperty
                        ? ((kd.bos.dataentity.metadata.ICollectionProperty) type.getProperty(segment)).getItemType() : null;
                if (!(item instanceof DynamicObjectType)) {
                    break;
                }
                path.add(segment);
                type = (DynamicObjectType) item;
            }
            if (path.size() > longest.size()) {
                longest = path;
            }
        }
        return longest;
    }

    /** One copy of the data entity per row along the entry path, each holding just that row. */
    private static List<DynamicObject> expand(DynamicObject object, List<String> path, int index) {
        if (index == path.size()) {
            return Collections.singletonList(object);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : object.getDynamicObjectCollection(path.get(index))) {
            for (DynamicObject narrowedRow : expand(row, path, index + 1)) {
                DynamicObject narrowed = new DynamicObject(object.getDynamicObjectType());
                for (String name : object.getValueNames()) {
                    narrowed.set(name, object.get(name));
                }
                DynamicObjectCollection single = new DynamicObjectCollection(
                        object.getDynamicObjectCollection(path.get(index)).getDynamicObjectType(), narrowed);
                single.add(narrowedRow);
                narrowed.set(path.get(index), single);
                result.add(narrowed);
            }
        }
        return result;
    }
}
