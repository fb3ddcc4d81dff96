// Stand-in for the host platform: the form designer's service. createBlankMetadata makes a new metadata (new id) that
// inherits its parent's fields, items and the rest with the same item ids; save checks the design content (number,
// parent, the developer's ISV through checkIsv) and registers it in MetadataDao, so EntityMetadataCache serves it.
// The entity is listed in bos_entityobject. The developer saving is the one of the setting "developer.isv" (default: none).
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DesignerData {

    /** Params: "id" (the new number), "name", "modelType", "bizappid" (the app when the parent names none), "parentId". */
    public FormMetadata createBlankMetadata(Map<String, Object> params) {
        String number = params.get("id") == null ? null : params.get("id").toString();
        if (StringUtils.isBlank(number)) {
            throw new KDBizException("The number of the new metadata is empty.");
        }
        String parentId = (String) params.get("parentId");
        JSONObject json;
        if (StringUtils.isNotBlank(parentId)) {
            JSONObject parent = MetadataDao.getMetadataById(parentId);
            if (parent == null) {
                throw new KDBizException("The parent metadata " + parentId + " does not exist.");
            }
            json = AbstractMetadata.copyOf(parent);
            json.put("parentId", parentId);
        } else {
            json = new JSONObject();
        }
        json.remove("isv");
        json.put("id", ID.genStringId());
        json.put("number", number);
        Object name = params.get("name");
        json.put("name", name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name == null ? number : name.toString());
        if (params.get("modelType") != null) {
            json.put("modelType", params.get("modelType"));
        }
        if (json.getString("appId") == null && params.get("bizappid") != null) {
            json.put("appId", params.get("bizappid"));
        }
        return new FormMetadata(json);
    }

    /** Saves the design content of FormMetadata.buildDesignMeta: {"success": true, "id"} or {"success": false, "errors": [ErrorInfo]}. */
    public Map<String, Object> save(Map<String, Object> content) {
        Object data = content == null ? null : content.get("data");
        if (!(data instanceof JSONObject)) {
            return failure("The design content holds no metadata.");
        }
        JSONObject meta = AbstractMetadata.copyOf((JSONObject) data);
        String id = meta.getString("id");
        String number = meta.getString("number");
        if (StringUtils.isBlank(id) || StringUtils.isBlank(number)) {
            return failure("The metadata has no id or no number.");
        }
        String usedBy = MetadataDao.getIdByNumber(number, null);
        if (usedBy != null && !usedBy.equals(id)) {
            return failure("The number " + number + " is used by another metadata.");
        }
        String parentId = meta.getString("parentId");
        if (StringUtils.isNotBlank(parentId) && MetadataDao.getMetadataById(parentId) == null) {
            return failure("The parent metadata " + parentId + " does not exist.");
        }
        Map<String, Object> isvResult = checkIsv(content, new FormMetadata(AbstractMetadata.copyOf(meta)), getCurrentIsv());
        if (isvResult != null && Boolean.FALSE.equals(isvResult.get("success"))) {
            return isvResult;
        }
        MetadataDao.register(meta);
        registerEntityObject(number, id);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("id", id);
        return result;
    }

    /** Lists the entity in bos_entityobject (key: the entity number; dentityid: the metadata id). */
    private static void registerEntityObject(String number, String id) {
        DynamicObject entityObject = DataStore.load("bos_entityobject", number);
        if (entityObject == null) {
            entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entityObject.set("id", number);
        }
        entityObject.set("dentityid", id);
        DataStore.save(entityObject);
    }

    /** Refuses a metadata that belongs to another developer than the one saving; null when it may be saved. */
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        String isv = metadata.getIsv();
        if (StringUtils.isNotBlank(isv) && !isv.equals(currentIsv)) {
            return failure("The metadata " + metadata.getKey() + " belongs to the developer " + isv
                    + "; the developer " + (StringUtils.isBlank(currentIsv) ? "(none)" : currentIsv) + " cannot save it.");
        }
        return null;
    }

    /** The developer (ISV) saving. */
    protected String getCurrentIsv() {
        return System.getProperty("developer.isv", "");
    }

    private static Map<String, Object> failure(String error) {
        List<ErrorInfo> errors = new ArrayList<>();
        errors.add(new ErrorInfo(error));
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("errors", errors);
        return result;
    }
}
