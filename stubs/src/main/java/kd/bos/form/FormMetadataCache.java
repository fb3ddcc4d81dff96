// Stand-in for the host platform: the controls of a form (from its metadata) and the toolbar of an entity's list.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.container.FormRoot;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.ControlBuilder;

public class FormMetadataCache {

    /** The root container of the form, holding the controls its metadata declares and its field edits. */
    public static FormRoot getRootControl(String formNumber) {
        JSONObject meta = MetadataDao.getMetadataByNumber(formNumber);
        if (meta == null) {
            throw new KDBizException("No form metadata: " + formNumber);
        }
        FormRoot root = new FormRoot();
        root.setKey(formNumber);
        ControlBuilder.build(meta, root, false);
        return root;
    }

    /** The toolbar of the entity's list: its items ("listToolbar" of the metadata, else the operations). */
    public static Map<String, Object> getListToolBar(String formNumber) {
        JSONObject meta = MetadataDao.getMetadataByNumber(formNumber);
        if (meta == null) {
            throw new KDBizException("No form metadata: " + formNumber);
        }
        Map<String, Object> toolbar = new LinkedHashMap<>();
        toolbar.put("id", "toolbarap");
        JSONArray items = new JSONArray();
        JSONArray source = meta.getJSONArray("listToolbar") != null ? meta.getJSONArray("listToolbar") : meta.getJSONArray("operations");
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                JSONObject item = source.getJSONObject(i);
                JSONObject copy = new JSONObject();
                copy.put("key", item.getString("key"));
                // a toolbar item without an operation key runs no operation; an operation is its own item
                String operationKey = item.containsKey("operationKey") ? item.getString("operationKey")
                        : meta.getJSONArray("listToolbar") == null ? item.getString("key") : null;
                if (operationKey != null) {
                    copy.put("operationKey", operationKey);
                }
                items.add(copy);
            }
        }
        toolbar.put("items", items);
        return toolbar;
    }
}
