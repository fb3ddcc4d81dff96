// Stand-in for the host platform: the compare types of filters, with their ids.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67"), LIKE("59");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static CompareTypeEnum byId(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return EQUAL;
    }
}
