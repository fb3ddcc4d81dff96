// Stand-in for the host platform: the attachments of a bill's attachment panel, kept as bos_attachment rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final String ENTITY_ATTACHMENT = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : DataStore.find(ENTITY_ATTACHMENT, new QFilter[]{new QFilter("fbilltype", "=", formId),
                new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fattachmentpanel", "=", attachmentKey)}, "id")) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("name", row.getString("fattachmentname"));
            attachment.put("size", row.getLong("fattachmentsize"));
            attachment.put("relativeUrl", row.getString("ffileid"));
            attachment.put("url", UrlService.getAttachmentDownloadUrl(row.getString("ffileid")));
            attachment.put("previewurl", UrlService.getAttachmentPreviewUrl(row.getString("ffileid")));
            attachment.put("type", row.getString("fextname"));
            attachments.add(attachment);
        }
        return attachments;
    }

    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachmentKey,
                                                                       boolean withUrl) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, pkId, attachmentKey);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    /** Adds the attachments (name, size, url of the uploaded file) to the bill's panel. */
    public static void upload(String formId, Object pkId, String attachmentKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_ATTACHMENT);
            String name = String.valueOf(attachment.get("name"));
            row.set("fattachmentname", name);
            row.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", attachmentKey);
            row.set("ffileid", attachment.get("url"));
            row.set("fattachmentsize", attachment.get("size"));
            row.set("fcreatetime", new Date());
            DataStore.save(row);
        }
    }
}
