// Stand-in for the host platform: the tree of a tree list: the group rows of the group entity (filtered by the tree
// filters the plug-ins add in refreshNode), as nodes under a root node, children by their "parent" field.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.GroupProp;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "0";
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private TreeNode root = new TreeNode("", ROOT_ID, "All");

    public TreeListModel(String groupField, String groupEntity) {
        this.groupProp = new GroupProp(groupField, groupEntity);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** Reads the group rows again with the tree filters and builds the nodes. */
    public void load() {
        String order = queryParas.get("order") == null ? null : queryParas.get("order").toString();
        List<DynamicObject> groups = DataStore.find(groupProp.getBaseEntityId(), treeFilter.toArray(new QFilter[0]), order);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        boolean hasParent = !groups.isEmpty() && groups.get(0).getDynamicObjectType().getProperty("parent") != null;
        for (DynamicObject group : groups) {
            String id = String.valueOf(group.getPkValue());
            String parentId = hasParent ? String.valueOf(group.get("parent_id")) : ROOT_ID;
            Object name = group.getDynamicObjectType().getProperty("name") != null ? group.get("name") : null;
            String text = name == null || name.toString().isEmpty() ? group.getString("number") : name.toString();
            nodes.put(id, new TreeNode(parentId, id, text));
            parents.put(id, parentId);
        }
        TreeNode newRoot = new TreeNode("", ROOT_ID, "All");
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(parents.get(node.getId()));
            (parent == null ? newRoot : parent).getChildren().add(node);
        }
        root = newRoot;
    }

    /** The ids of the node and of every node below it. */
    public List<Object> subtreeIds(String nodeId) {
        List<Object> ids = new ArrayList<>();
        TreeNode node = root.find(nodeId);
        if (node != null) {
            collect(node, ids);
        }
        return ids;
    }

    private static void collect(TreeNode node, List<Object> ids) {
        ids.add(node.getId());
        for (TreeNode child : node.getChildren()) {
            collect(child, ids);
        }
    }
}
