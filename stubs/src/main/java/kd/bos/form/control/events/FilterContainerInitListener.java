// Stand-in for the host platform: listens to the set-up of a filter container.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
