// Stand-in for the host platform: the AI service centre: lists the AI service instances (rows of the host entity
// aicc_instance: number, name, servicenumber, servicename, enable), each as a map with "id", "number", "name",
// "service.number" and "service.name". An embedding model is offered when an instance's service number is the
// EmbeddingModel constant name.
package kd.bos.gptas.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AiccService {
    public static final String INSTANCE_ENTITY = "aicc_instance";

    /** The enabled instances; a non-null service number or instance number narrows the list. */
    public List<Map<String, Object>> queryInstance(String serviceNumber, String instanceNumber, Object scope) {
        List<QFilter> filters = new ArrayList<>();
        if (serviceNumber != null) {
            filters.add(new QFilter("servicenumber", "=", serviceNumber));
        }
        if (instanceNumber != null) {
            filters.add(new QFilter("number", "=", instanceNumber));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : DataStore.find(INSTANCE_ENTITY, filters.toArray(new QFilter[0]), "number")) {
            if ("0".equals(row.getString("enable"))) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", row.get("id"));
            map.put("number", row.getString("number"));
            map.put("name", QFilter.plain(row.get("name")));
            map.put("service.number", row.getString("servicenumber"));
            map.put("service.name", QFilter.plain(row.get("servicename")));
            result.add(map);
        }
        return result;
    }
}
