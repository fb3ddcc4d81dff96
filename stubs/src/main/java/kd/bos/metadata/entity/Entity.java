// Stand-in for the host platform: an entity of an entity metadata (its root entity, an entry or a sub-entry).
// A: the kind of runtime type it builds; B: the kind of its fields.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class Entity<A, B> extends EntityItem<A> {

    protected Entity(JSONObject json) {
        super(json);
    }

    /** The physical table name. */
    public String getTableName() {
        return json.getString("tableName");
    }

    public void setTableName(String tableName) {
        json.put("tableName", tableName);
    }
}
