// Stand-in for the host platform: starts a job from a view. The job runs at once (ScheduleServiceHelper.dispatch);
// then the click class the job form info names is created with the view and clicked, as the user does on the job's
// entry (a task it asks to clear is cleared); then the close callback gets {"taskinfo": the task record as JSON}, as
// when the progress form closes. Without a view (null) there is nothing to click or close: the job only runs.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {
    private static final Log LOG = LogFactory.getLog(JobForm.class);

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(taskId)));
        boolean clear = false;
        if (jobFormInfo.getClickClassName() != null && parentView != null) {
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                        .getDeclaredConstructor().newInstance();
                click.initialize(parentView, parentView, jobFormInfo, taskId);
                ClickEventArgs args = new ClickEventArgs(taskId);
                click.click(args);
                clear = args.isClearTask();
            } catch (ReflectiveOperationException e) {
                LOG.error("The task click class cannot be created: " + jobFormInfo.getClickClassName(), e);
            }
        }
        if (jobFormInfo.getCloseCallBack() != null && parentView != null) {
            jobFormInfo.getCloseCallBack().invoke(parentView, returnData);
        }
        if (clear) {
            ScheduleServiceHelper.clearTask(taskId);
        }
    }
}
