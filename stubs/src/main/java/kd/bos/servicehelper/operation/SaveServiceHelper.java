// Stand-in for the host platform: writes data entities to the in-memory store, without running operations.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
    }

    /**
     * Ignores the type argument and casts each object to DynamicObject, unlike the platform, which
     * saves by that type's metadata.
     */
    public static void save(DynamicObjectType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            DataStore.save((DynamicObject) dataEntity);
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }
}
