// Stand-in for the host platform: listens to the searches of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
