// Stand-in for the host platform: a designer item of a form (an element of the metadata's "items": {"id", "key",
// "type", "parentId", ..}), a view that writes into the item's JSON.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    protected final JSONObject json;

    public ControlAp(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.getString("id");
    }

    public void setId(String id) {
        json.put("id", id);
    }

    public void setKey(String key) {
        json.put("key", key);
    }

    public void setParentId(String parentId) {
        json.put("parentId", parentId);
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    /** The item's JSON, as the metadata's "items" hold it. */
    public JSONObject toJson() {
        return json;
    }
}
