// Stand-in for the host platform: dispatches jobs and keeps their task records. A job runs at once, in the calling
// thread and the current request context: its task class is created by name, gets a new task id and its params; the
// task record then says whether it completed, failed (any exception, with its message) or was stopped.
package kd.bos.servicehelper.schedule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Runs the job's task; returns the id of its task record. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setStatus(TaskInfo.RUNNING);
        taskInfo.setStartTime(new Date());
        AbstractTask task = null;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(ID.genStringId());
            taskInfo.setId(task.getTaskId());
        } catch (ReflectiveOperationException | RuntimeException e) {
            taskInfo.setId(ID.genStringId());
            end(taskInfo, TaskInfo.FAILED, "The task class cannot be created: " + jobInfo.getTaskClassname() + " (" + e + ")");
        }
        TASKS.put(taskInfo.getId(), taskInfo);
        if (task != null) {
            try {
                Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
                task.execute(RequestContext.get(), params);
                taskInfo.setProgress(100);
                end(taskInfo, TaskInfo.COMPLETED, null);
            } catch (Exception e) {
                LOG.error("Task " + taskInfo.getId() + " of job " + jobInfo.getNumber() + " failed.", e);
                end(taskInfo, task.isStop() ? TaskInfo.STOPPED : TaskInfo.FAILED, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return taskInfo.getId();
    }

    private static void end(TaskInfo taskInfo, String status, String failureReason) {
        taskInfo.setStatus(status);
        taskInfo.setFailureReason(failureReason);
        taskInfo.setEndTime(new Date());
    }

    /** The task record, or null when there is no task of this id (or it was cleared). */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Drops a task record, as clearing a finished task from the background task list does. */
    public static void clearTask(String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }
}
