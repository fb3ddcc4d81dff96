// Stand-in for the host platform: whether an entity's functions are permission-controlled.
package kd.bos.metadata.perm;

import com.alibaba.fastjson.JSONObject;

public class PermissionControl {
    private final JSONObject json;

    public PermissionControl(JSONObject json) {
        this.json = json;
    }

    public void setControlFunction(boolean controlFunction) {
        json.put("controlFunction", controlFunction);
    }
}
