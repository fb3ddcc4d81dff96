// Stand-in for the host platform: the event that starts an operation's plug-ins, naming the operation.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
