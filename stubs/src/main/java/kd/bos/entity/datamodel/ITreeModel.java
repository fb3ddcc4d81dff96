// Stand-in for the host platform: the tree of a tree list: the root node, the group property and the filters of
// the group rows.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    GroupProp getGroupProp();

    List<QFilter> getTreeFilter();
}
