// Stand-in for the host platform: an org field; "orgFuncs" holds the org functions whose orgs it offers.
package kd.bos.metadata.entity.businessfield;

import com.alibaba.fastjson.JSONObject;

public class OrgField extends BasedataField {

    public OrgField(JSONObject json) {
        super(json);
    }

    public void setOrgFuncs(String orgFuncs) {
        json.put("orgFuncs", orgFuncs);
    }
}
