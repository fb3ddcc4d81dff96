// Stand-in for the host platform: a tree view with its state (the focused node).
package kd.bos.form.control;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }
}
