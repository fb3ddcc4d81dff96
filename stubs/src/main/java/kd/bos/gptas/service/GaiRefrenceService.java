// Stand-in for the host platform: tells which assistants and processes reference given data (rows of the host
// entity gai_assistant_ref: number, name, formid "gai_agent" or "gai_process", enable, refformid, refdataid).
// Answer: {"data": {"<data id>": [{"id", "number", "name", "formId", "enable"}, ..]}} as JSON text.
package kd.bos.gptas.service;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class GaiRefrenceService {
    public static final String REFERENCE_ENTITY = "gai_assistant_ref";

    /** param: {"formId": the referenced entity, "dataIds": [ids]}. */
    public String queryRefrenceDetailDatas(String param) {
        JSONObject query = JSON.parseObject(param);
        JSONArray dataIds = query.getJSONArray("dataIds");
        JSONObject data = new JSONObject(true);
        if (dataIds != null) {
            for (Object dataId : dataIds) {
                List<DynamicObject> rows = DataStore.find(REFERENCE_ENTITY, new QFilter[]{
                        new QFilter("refformid", "=", query.getString("formId")),
                        new QFilter("refdataid", "=", String.valueOf(dataId))}, "number");
                if (rows.isEmpty()) {
                    continue;
                }
                JSONArray references = new JSONArray();
                for (DynamicObject row : rows) {
                    JSONObject reference = new JSONObject(true);
                    reference.put("id", row.get("id"));
                    reference.put("number", row.getString("number"));
                    reference.put("name", QFilter.plain(row.get("name")));
                    reference.put("formId", row.getString("formid"));
                    reference.put("enable", row.getString("enable"));
                    references.add(reference);
                }
                data.put(String.valueOf(dataId), references);
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("success", true);
        result.put("data", data);
        return result.toJSONString();
    }
}
