// Stand-in for the host platform: reads whole data entities from the in-memory store and makes new ones.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * setDefault and option are ignored, so no default values are ever filled in here, while the
     * platform fills them in when setDefault is true.
     */
    public static DynamicObject newDynamicObject(String entityName, boolean setDefault, OperateOption option) {
        return newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * selectProperties is ignored and the whole stored data entity comes back, whereas the
     * platform loads only the properties it names.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = DataStore.load(type.getName(), pk);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * There is no cache in this stub: each call reads the in-memory store afresh and keys the
     * result by primary key, in store order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byKey(DataStore.find(entityName, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    static Map<Object, DynamicObject> byKey(List<DynamicObject> objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }
}
