// Stand-in for the host platform: an item of a list box.
package kd.bos.entity;

public class ListboxItem {
    public ListboxItem(String id, String text) {
    }
}
