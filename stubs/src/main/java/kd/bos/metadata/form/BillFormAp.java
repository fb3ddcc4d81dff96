// Stand-in for the host platform: the root item of a bill form; its list settings are on the metadata's top level.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.list.ListMeta;

public class BillFormAp extends FormAp {

    public BillFormAp(JSONObject json) {
        super(json);
    }

    public ListMeta getListMeta() {
        return new ListMeta(json);
    }
}
