// Stand-in for the host platform: the group field of a tree list and the group entity it refers to.
package kd.bos.entity.datamodel;

public class GroupProp {
    private final String name;
    private final String baseEntityId;

    public GroupProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    public String getName() {
        return name;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
