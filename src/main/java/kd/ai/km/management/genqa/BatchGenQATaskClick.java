/*
 * Handles clicks on the batch question-answer generation task entry. For an ended task, the entry
 * is cleared and a message is shown. If the page that started the task is closed, only a message
 * is shown. Otherwise the task progress form is opened as a modal child of that page, unless one
 * is already open.
 */
package kd.ai.km.management.genqa;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * 批量生成问答对任务的点击插件，用于打开任务进度界面
 */
public class BatchGenQATaskClick extends AbstractTaskClick {
    private static final String SYSTEM_TYPE = "ai-km";

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        if (taskInfo.isTaskEnd()) {
            // Only an ended task is cleared; the user is told that the result view can be opened
            // from here.
            e.setClearTask(true);
            getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面",
                    "KMGenQAFormTaskClick_0", SYSTEM_TYPE));
        } else if(parentView == null) {
            getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面",
                    "KMGenQAFormTaskClick_1", SYSTEM_TYPE));
        } else {
            showProgressForm(parentView);
        }
    }

    @Override
    public void itemClick(ItemClickEventArgs e) {
        // no implement
    }

    @Override
    public boolean release() {
        return true;
    }

    /**
     * 显示进度报表界面
     */
    private void showProgressForm(IFormView view) {
        // Returns without opening a second progress form if one already exists for this task.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        // Passes the job's app id, its job info as JSON and the task id as custom params of the
        // progress form.
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", getTaskId()); // 定时任务id
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is shown on the parent view, so that view's pending actions are sent through
        // the main view; the new page id is then stored with setProgressPageId.
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
