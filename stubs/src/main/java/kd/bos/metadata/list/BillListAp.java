// Stand-in for the host platform: a bill list on a form (item type "BillListAp"), listing the entity "entityId".
package kd.bos.metadata.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;

public class BillListAp extends ControlAp {

    public BillListAp(JSONObject json) {
        super(json);
    }

    public void setEntityId(String entityId) {
        json.put("entityId", entityId);
    }
}
