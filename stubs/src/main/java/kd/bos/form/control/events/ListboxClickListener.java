// Stand-in for the host platform: listens to the clicks on the items of a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
