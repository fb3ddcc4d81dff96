// Stand-in for the host platform: a column of a list (item type "ListColumnAp") showing the field "listFieldId".
package kd.bos.metadata.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp {

    public ListColumnAp() {
        super(new JSONObject());
        json.put("type", "ListColumnAp");
    }

    public ListColumnAp(JSONObject json) {
        super(json);
    }

    public void setListFieldId(String listFieldId) {
        json.put("listFieldId", listFieldId);
    }

    public void setHyperlink(boolean hyperlink) {
        json.put("hyperlink", hyperlink);
    }
}
