// Stand-in for the host platform: the event that starts an operation's plug-ins.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
    public InitOperationArgs(String operationKey) {
    }
}
