// Stand-in for the host platform: the root entity (header) of an entity metadata, a view on the metadata's top level:
// "tableName", "permissionControl": {"controlFunction"}, "permissionDimension": {"dimension", "dataDimension",
// "dataDimensionField"}. Its id is that of the metadata's root entity item (type BillEntity/BaseEntity) when the
// metadata has one, else the metadata id.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;

public class RootEntity extends Entity<Object, Object> {

    public RootEntity(JSONObject json) {
        super(json);
    }

    @Override
    public String getId() {
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            String type = items.getJSONObject(i).getString("type");
            if ("BillEntity".equals(type) || "BaseEntity".equals(type)) {
                return items.getJSONObject(i).getString("id");
            }
        }
        return json.getString("id");
    }

    @Override
    public String getKey() {
        return json.getString("number");
    }

    public PermissionControl getPermissionControl() {
        return new PermissionControl(part("permissionControl"));
    }

    public PermissionDimension getPermissionDimension() {
        return new PermissionDimension(part("permissionDimension"));
    }

    private JSONObject part(String name) {
        JSONObject part = json.getJSONObject(name);
        if (part == null) {
            part = new JSONObject();
            json.put(name, part);
        }
        return part;
    }
}
