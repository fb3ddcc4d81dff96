// Stand-in for the host platform: a click on a job's entry; the click may ask to clear the task.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private boolean clearTask;

    public ClickEventArgs(String taskId) {
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }

    public boolean isClearTask() {
        return clearTask;
    }
}
