// Stand-in for the host platform: locks on data, held in memory by entity, data id and operation, and owned by
// the user who took them.
package kd.bos.mutex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock unless another user holds it; the current holder may take it again. */
    public boolean require(String entityNumber, String dataObjId, String operationKey) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(lockKey(entityNumber, dataObjId, operationKey), user);
        return holder == null || holder == user;
    }

    /** Releases the locks named by maps with "entitynumber"/"entityKey", "dataObjId" and "operationKey". */
    public void batchRelease(List<Map<String, Object>> locks) {
        for (Map<String, Object> lock : locks) {
            Object entity = lock.containsKey("entitynumber") ? lock.get("entitynumber") : lock.get("entityKey");
            LOCKS.remove(lockKey(String.valueOf(entity), String.valueOf(lock.get("dataObjId")),
                    String.valueOf(lock.get("operationKey"))));
        }
    }

    private static String lockKey(String entityNumber, String dataObjId, String operationKey) {
        return entityNumber + "|" + dataObjId + "|" + operationKey;
    }

    @Override
    public void close() {
    }
}
