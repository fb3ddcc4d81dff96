// Stand-in for the host platform: the base of a schedule task. The dispatcher sets its task id and calls execute;
// what it feeds back (progress, custom data) goes to its TaskInfo. checkIsStop ends the task once it is stopped.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * Nothing in this stub sets stop, so this never throws here, unlike a stopped platform task.
     */
    public void checkIsStop() {
        if (stop) {
            throw new KDException(new ErrorCode("sch.task.stopped", "The task was stopped."));
        }
    }

    /** Records the progress (0-100) and its text; the data given, when any, is added to the task's custom data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo == null) {
            return;
        }
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (data != null && !data.isEmpty()) {
            Map<String, Object> all = new LinkedHashMap<>();
            if (taskInfo.getData() != null) {
                all.putAll(JSON.parseObject(taskInfo.getData()));
            }
            all.putAll(data);
            taskInfo.setData(JSON.toJSONString(all));
        }
    }

    /** Records the task's custom data, which TaskInfo.getData() gives as JSON. */
    public void feedbackCustomdata(Map<String, Object> data) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null) {
            taskInfo.setData(data == null ? null : new JSONObject(data).toJSONString());
        }
    }
}
