// Stand-in for the host platform: reads whole data entities from the in-memory store.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * The loadReferenceData flag is ignored here, unlike the platform, where it decides whether
     * referenced data is loaded too.
     */
    public static DynamicObject[] load(Object[] pks, MainEntityType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(pks, type)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter... filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    /**
     * selectProperties is ignored in this stub, so whole rows come back rather than only the
     * listed properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }
}
