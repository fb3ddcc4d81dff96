// Stand-in for the host platform: a sub-entry of an entity metadata (a field of type "subentry" inside an entry).
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class SubEntryEntity extends EntryEntity {

    public SubEntryEntity(JSONObject json) {
        super(json);
    }
}
