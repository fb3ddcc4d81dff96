// Stand-in for the host platform: listens to the tab selections of a tab control.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
