// Stand-in for the host platform: listens to the rows chosen in a basedata selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
