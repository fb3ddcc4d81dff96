// Stand-in for the host platform: an error or validation message of an operation, with its level and data entity key.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    /** Error: the data entity is left out of the operation; FatalError: the whole operation stops. */
    public static final String ERROR = "Error";
    public static final String FATAL_ERROR = "FatalError";

    private final String level;
    private final String message;
    private final Object pkValue;

    public OperateErrorInfo(String level, String message, Object pkValue) {
        this.level = level;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
    }
}
