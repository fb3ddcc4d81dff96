// Stand-in for the host platform: how to open a form: its number, caption, custom params, open style, close
// callback, status, and the page ids of the form, its parent and the root page.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;

public class FormShowParameter {
    private static final AtomicLong NEXT_PAGE = new AtomicLong();
    private String formId;
    private String caption;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    /**
     * Page ids come from one process-wide counter (p1, p2, ...), unlike the platform, which
     * generates unique random ids.
     */
    private final String pageId = "p" + NEXT_PAGE.incrementAndGet();
    private String parentPageId;
    private String rootPageId;
    private String appId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle.setShowType(openStyle.getShowType());
        this.openStyle.setTargetKey(openStyle.getTargetKey());
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getPageId() {
        return pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The caption set on the parameter, else the name of the form in its metadata. */
    public FormConfig getFormConfig() {
        if (caption != null) {
            return new FormConfig(new LocaleString(caption));
        }
        JSONObject meta = formId == null ? null : MetadataDao.getMetadataByNumber(formId);
        return new FormConfig(new LocaleString(meta == null ? formId : meta.getString("name")));
    }
}
