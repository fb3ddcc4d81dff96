// Stand-in for the host platform: a designer view of one metadata: a copy of its JSON (MetadataDao format) that the
// view's items write into; the designer saves it back (DesignerData.save).
package kd.bos.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractMetadata {
    protected final JSONObject json;

    protected AbstractMetadata(JSONObject json) {
        this.json = json;
    }

    /** A deep copy of a metadata JSON. */
    public static JSONObject copyOf(JSONObject json) {
        return JSON.parseObject(JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect));
    }

    public String getId() {
        return json.getString("id");
    }

    /** The number of the form or entity. */
    public String getKey() {
        return json.getString("number");
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    public String getIsv() {
        return json.getString("isv");
    }

    /** The developer (ISV) the metadata belongs to. */
    public void setIsv(String isv) {
        json.put("isv", isv);
    }
}
