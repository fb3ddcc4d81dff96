/*
 * Handles a click on the knowledge base upgrade task. click queries the task's state. A failed or
 * ended task is cleared, and a notification is shown on the parent view, or on the main view when
 * there is no parent. A running task opens the sch_taskprogress form modally on the parent view,
 * at most once, carrying the job info, app id and task id so that the form follows the same task.
 */
package kd.ai.km.management;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 升级知识库实体任务的点击插件：任务结束时提示结果，未结束时打开任务进度界面
 */
public class UpgradeKMEntityTaskClick extends AbstractTaskClick {
    private static final String SYSTEM_TYPE = "ai-km";

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        // A finished or failed task is cleared and only its outcome is shown; no progress form opens.
        if (taskInfo.isFailure()) {
            // Failure is tested first, so a task that reports both failure and end shows the
            // failure tip.
            e.setClearTask(true);
            showTip(parentView, ResManager.loadKDString("知识库升级失败，请重新升级。", "UpgradeKMEntityTaskClick_0",
                    SYSTEM_TYPE), false);
        } else if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            showTip(parentView, ResManager.loadKDString("知识库升级完成。", "UpgradeKMEntityTaskClick_1", SYSTEM_TYPE),
                    true);
        } else if (parentView != null) {
            showProgressForm(parentView);
        }
    }

    private void showTip(IFormView parentView, String msg, boolean success) {
        // With no parent view, the notification goes on the main view and no form action is
        // forwarded.
        IFormView view = parentView == null ? getMainView() : parentView;
        if (success) {
            view.showSuccessNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
        if (parentView != null) {
            // Pushes the notification queued on the parent view to the client.
            getMainView().sendFormAction(parentView);
        }
    }

    /**
     * 显示进度界面
     */
    private void showProgressForm(IFormView view) {
        // Returns early while a progress form is already open, so repeated clicks do not stack
        // modal forms.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // Pushes the showForm action queued on the view to the client through the main view.
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
