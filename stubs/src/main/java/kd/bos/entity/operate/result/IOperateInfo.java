// Stand-in for the host platform: one message of an operation (an error or a validation message) about one data entity.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    /** The key of the data entity the message is about, or null when it is about the whole operation. */
    Object getPkValue();
}
