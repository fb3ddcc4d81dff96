// Stand-in for the host platform: the list settings of a bill form: its caption ("listName").
package kd.bos.metadata.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ListMeta {
    private final JSONObject json;

    public ListMeta(JSONObject json) {
        this.json = json;
    }

    public void setName(LocaleString name) {
        json.put("listName", name == null ? null : name.getLocaleValue());
    }
}
