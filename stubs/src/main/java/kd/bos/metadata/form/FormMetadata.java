// Stand-in for the host platform: the form part of a metadata, on a copy of the metadata JSON, bound to its entity
// metadata. getItems() is the root item (FormAp, or BillFormAp for a bill) then the metadata's "items" (BillListAp,
// ListColumnAp, other ControlAp); buildDesignMeta writes the items and the entity part back into the JSON and gives
// {"id", "number", "lang", "data": the metadata JSON} for DesignerData.save.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;

public class FormMetadata extends AbstractMetadata {
    private final FormAp rootAp;
    private final List<Object> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public FormMetadata(JSONObject json) {
        super(json);
        String modelType = json.getString("modelType");
        rootAp = "BillFormModel".equals(modelType) || "KMModel".equals(modelType) ? new BillFormAp(json) : new FormAp(json);
        items.add(rootAp);
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; itemsJson != null && i < itemsJson.size(); i++) {
            JSONObject item = itemsJson.getJSONObject(i);
            String type = item.getString("type");
            items.add("BillListAp".equals(type) ? new BillListAp(item)
                    : "ListColumnAp".equals(type) ? new ListColumnAp(item) : new ControlAp(item));
        }
        entityMetadata = new EntityMetadata(json);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** Binds the entity metadata whose entity part buildDesignMeta saves with this form. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public Object getRootAp() {
        return rootAp;
    }

    /** The item of this id, or null. */
    public Object getItem(String id) {
        for (Object item : items) {
            if (item instanceof ControlAp && id != null && id.equals(((ControlAp) item).getId())) {
                return item;
            }
        }
        return null;
    }

    public List<Object> getItems() {
        return items;
    }

    public Map<String, Object> buildDesignMeta(String lang) {
        entityMetadata.writeTo(json);
        JSONArray itemsJson = new JSONArray();
        for (Object item : items) {
            if (item != rootAp && item instanceof ControlAp) {
                itemsJson.add(((ControlAp) item).toJson());
            }
        }
        json.put("items", itemsJson);
        Map<String, Object> content = new HashMap<>();
        content.put("id", getId());
        content.put("number", getKey());
        content.put("lang", lang);
        content.put("data", copyOf(json));
        return content;
    }
}
