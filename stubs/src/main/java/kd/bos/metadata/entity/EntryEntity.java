// Stand-in for the host platform: an entry of an entity metadata (a field of type "entry").
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntryEntity extends Entity<Object, Object> {

    public EntryEntity(JSONObject json) {
        super(json);
    }
}
