// Stand-in for the host platform: an open tree list: its tree view, refreshed and focused by plug-ins.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    void focusRootNode();

    void refreshTreeView();

    void refresh();
}
