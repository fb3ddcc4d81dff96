// Stand-in for the host platform: a node of a tree: id, text, children and labels.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();
    private List<Map<String, String>> labelPara;
    private int labelShowType;

    /**
     * The parent id argument is ignored in this stub, unlike the platform's TreeNode, which keeps
     * it as the node's parent id.
     */
    public TreeNode(String parentid, String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public List<Map<String, String>> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labels) {
        labelPara = new ArrayList<>();
        for (TreeNodeLabel label : labels) {
            Map<String, String> para = new LinkedHashMap<>();
            para.put("text", label.getText());
            para.put("color", label.getColor());
            labelPara.add(para);
        }
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    /** This node or the node of this id below it, else null. */
    public TreeNode find(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.find(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
