// Stand-in for the host platform: a label shown beside a tree node: its text and colour.
package kd.bos.entity.tree;

public class TreeNodeLabel {
    private final String text;
    private final String color;

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
