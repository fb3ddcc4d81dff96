// Stand-in for the host platform: a basedata field (also user fields); its referenced entity is "ref" (a number or a
// metadata id).
package kd.bos.metadata.entity.businessfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.Field;

public class BasedataField extends Field {

    public BasedataField(JSONObject json) {
        super(json);
    }

    public void setBaseEntityId(String baseEntityId) {
        json.put("ref", baseEntityId);
    }
}
