// Stand-in for the host platform: the type of an entity's header, with its entries and sub-entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String appId;
    private final LocaleString displayName;
    private final Map<String, Object> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String appId, LocaleString displayName) {
        super(name);
        this.appId = appId;
        this.displayName = displayName;
        allEntities.put(name, this);
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The header and every entry and sub-entry type, by key. */
    public Map<String, Object> getAllEntities() {
        return allEntities;
    }
}
