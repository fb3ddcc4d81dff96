// Stand-in for the host platform: the base of tree list plug-ins: the tree model, the tree list view and the
// focused row.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    /** The key of the list's focused row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = ((ListView) getView()).getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
