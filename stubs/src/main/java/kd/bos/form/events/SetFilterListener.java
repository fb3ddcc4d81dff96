// Stand-in for the host platform: listens to a bill list about to read its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
