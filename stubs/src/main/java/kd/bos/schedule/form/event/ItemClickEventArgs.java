// Stand-in for the host platform: a click on one item (button) of a job's entry.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {
}
