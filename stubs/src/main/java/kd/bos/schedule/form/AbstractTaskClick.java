// Stand-in for the host platform: handles clicks on a running or finished job's entry. JobForm creates it with the
// view that started the job (parent and main view), the job form info and the task id.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class AbstractTaskClick {
    private IFormView parentView;
    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private String taskId;
    private String progressPageId;

    void initialize(IFormView parentView, IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.parentView = parentView;
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    /** By default a click on an ended task clears it. */
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        e.setClearTask(taskInfo == null || taskInfo.isTaskEnd());
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    /** Whether the handler may be dropped once it has handled its click (the stand-in keeps none). */
    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** Whether the progress form this handler opened is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && SessionManager.getCurrent().getView(progressPageId) != null;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
