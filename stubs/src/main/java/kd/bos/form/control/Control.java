// Stand-in for the host platform: a control of an open form: its key, its metadata, the view it is on and the
// listeners of its clicks and uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Control {
    private String key;
    private JSONObject meta = new JSONObject();
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The control's metadata ({"key", "type", ...}). */
    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** Records what the control showed on its view. */
    protected void record(String kind, String text) {
        if (view instanceof FormView) {
            ((FormView) view).record(kind, key + ": " + text);
        }
    }
}
