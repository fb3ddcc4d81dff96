// Stand-in for the host platform: what an operation did: success, a message, the error and validation messages, and
// the keys of the data entities it was done on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message = "";
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    /** The keys of the data entities the operation was done on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + ": " + message + (errorInfos.isEmpty() ? "" : " " + errorInfos);
    }
}
