// Stand-in for the host platform: an item of an entity metadata (the root entity, an entry, a field), a view that
// writes into the item's JSON. T is the kind of runtime property the item gives the entity type.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityItem<T> {
    protected final JSONObject json;
    private Entity<?, ?> parent;

    protected EntityItem(JSONObject json) {
        this.json = json;
    }

    /** The item id; an item the metadata gives no id is known by its key. */
    public String getId() {
        String id = json.getString("id");
        return id != null ? id : json.getString("key");
    }

    public String getKey() {
        return json.getString("key");
    }

    /** The entity (root, entry or sub-entry) that holds the item, or null for the root entity. */
    public Entity<?, ?> getParent() {
        return parent;
    }

    void setParent(Entity<?, ?> parent) {
        this.parent = parent;
    }

    JSONObject getJson() {
        return json;
    }
}
