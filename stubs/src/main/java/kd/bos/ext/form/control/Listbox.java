// Stand-in for the host platform: a list box: its items, the active item and the listeners of item clicks.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public List<ListboxClickListener> getListboxClickListeners() {
        return listeners;
    }

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
    }

    public void activeItem(String itemId) {
        record("activeItem", itemId);
    }
}
