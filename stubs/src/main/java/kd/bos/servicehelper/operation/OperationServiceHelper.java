// Stand-in for the host platform: runs an entity's operation, as AbstractOperate does, on stored data entities named
// by key or on the data entities given.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    /** The elements are keys of stored data entities, or data entities themselves. */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        AbstractOperate operate = AbstractOperate.create(entityNumber, operateKey, option);
        List<DynamicObject> dataEntities = new ArrayList<>();
        List<OperateErrorInfo> missing = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject dataEntity = pk instanceof DynamicObject ? (DynamicObject) pk : DataStore.load(operate.getEntityId(), pk);
            if (dataEntity == null) {
                missing.add(new OperateErrorInfo(OperateErrorInfo.ERROR, "The data of key " + pk + " does not exist.", pk));
            } else {
                dataEntities.add(dataEntity);
            }
        }
        OperationResult result = operate.execute(dataEntities.toArray(new DynamicObject[0]));
        if (!missing.isEmpty()) {
            StringBuilder message = new StringBuilder(result.isSuccess() ? "" : result.getMessage());
            for (OperateErrorInfo info : missing) {
                result.addErrorInfo(info);
                message.append(message.length() == 0 ? "" : "\n").append(info.getMessage());
            }
            result.setSuccess(false);
            result.setMessage(message.toString());
        }
        return result;
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operateKey, entityNumber, dataEntities, OperateOption.create());
    }
}
