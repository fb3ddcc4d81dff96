// Stand-in for the host platform: when a job runs; a realtime job runs as soon as it is dispatched.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
