package kd.ai.km.base;

import java.util.List;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 分组树节点。TemplateGroupTreeEditPlugin builds one per group row and hands the list to the
 * custom tree control, which receives it as JSON: the getters below are the properties the front
 * end reads (id, key, text, name, parentid, selected, longNumber, visiblerange, children).
 */
public class GroupTreeNode {
    /**
     * 节点ID，分组数据主键的字符串形式
     */
    private String id;
    /**
     * 节点标识，与ID相同，前端按它回传事件
     */
    private String key;
    /**
     * 节点显示文本，当前语言的分组名称
     */
    private String text;
    /**
     * 各语言的分组名称
     */
    private OrmLocaleValue name;
    /**
     * 父节点ID，根节点为空或"0"
     */
    private String parentid;
    /**
     * 是否为当前选中节点
     */
    private boolean selected;
    /**
     * 长编码
     */
    private String longNumber;
    /**
     * 可见范围
     */
    private String visiblerange;
    /**
     * 子节点
     */
    private List<GroupTreeNode> children;

    /**
     * The tree control reads these getter names as JSON property names, so renaming a getter
     * renames the property and the front end no longer finds it.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Must stay equal to id; events come back by key, and a node whose key differs from its id
     * cannot be matched to its group row.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OrmLocaleValue getName() {
        return name;
    }

    public void setName(OrmLocaleValue name) {
        this.name = name;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getVisiblerange() {
        return visiblerange;
    }

    public void setVisiblerange(String visiblerange) {
        this.visiblerange = visiblerange;
    }

    /**
     * Each child has this same shape, so the whole tree reaches the control as one nested list.
     */
    public List<GroupTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<GroupTreeNode> children) {
        this.children = children;
    }
}
