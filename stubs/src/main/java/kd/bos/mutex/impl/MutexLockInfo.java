// Stand-in for the host platform: what a lock is taken on: entity, data id and number, operation.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String entityNumber;
    private String dataObjId;
    private String dataObjNumber;
    private String operationKey;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjNumber(String dataObjNumber) {
        this.dataObjNumber = dataObjNumber;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
