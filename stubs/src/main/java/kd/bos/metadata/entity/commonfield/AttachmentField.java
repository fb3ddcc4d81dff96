// Stand-in for the host platform: an attachment field, with the table that holds its attachment keys.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.Field;

public class AttachmentField extends Field {

    public AttachmentField(JSONObject json) {
        super(json);
    }

    public void setTableName(String tableName) {
        json.put("tableName", tableName);
    }
}
