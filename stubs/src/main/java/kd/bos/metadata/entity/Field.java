// Stand-in for the host platform: a field of an entity metadata, a view that writes into the field's JSON.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class Field extends EntityItem<Object> implements EntityField {

    public Field(JSONObject json) {
        super(json);
    }
}
