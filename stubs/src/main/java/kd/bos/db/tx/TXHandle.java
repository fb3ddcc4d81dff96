// Stand-in for the host platform: a transaction handle. It keeps a copy of the in-memory store when it opens; when
// its work was marked to roll back, closing it puts the store back as it was.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
