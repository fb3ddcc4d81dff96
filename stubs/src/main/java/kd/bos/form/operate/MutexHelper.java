// Stand-in for the host platform: takes a data lock for an operation; on failure the message tells who holds it.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    public static boolean require(MutexLockInfo info, StringBuilder message) {
        boolean required = DataMutex.create().require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey());
        if (!required) {
            message.append("The data ").append(info.getDataObjNumber()).append(" is locked by another user for ")
                    .append(info.getOperationKey()).append('.');
        }
        return required;
    }
}
