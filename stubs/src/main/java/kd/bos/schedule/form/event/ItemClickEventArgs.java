// Stand-in for the host platform: a click on one item (button) of a job's entry.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {
    private final String taskId;
    private final String itemKey;

    public ItemClickEventArgs(String taskId, String itemKey) {
        this.taskId = taskId;
        this.itemKey = itemKey;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getItemKey() {
        return itemKey;
    }
}
