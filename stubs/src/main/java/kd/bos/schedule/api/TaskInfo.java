// Stand-in for the host platform: the record of one run of a job: status (RUNNING, COMPLETED, FAILED, STOPPED),
// progress and its text, the custom data the task fed back (JSON), the failure reason and the times. It serialises
// to JSON and back.
package kd.bos.schedule.api;

import java.util.Date;

public class TaskInfo {
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String STOPPED = "STOPPED";

    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private Date startTime;
    private Date endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The text of the last progress. */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The custom data the task fed back, as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || STOPPED.equals(status);
    }

    public boolean isFailure() {
        return FAILED.equals(status);
    }

    @Override
    public String toString() {
        return "task " + id + " " + status + " " + progress + "% " + (desc == null ? "" : desc)
                + (failureReason == null ? "" : " (" + failureReason + ")") + (data == null ? "" : " data " + data);
    }
}
