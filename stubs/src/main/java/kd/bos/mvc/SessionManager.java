// Stand-in for the host platform: the open pages of the session by page id, the root (home) page, and the log of
// what the pages showed, which the console prints.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private FormView root;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The home page every form the user opens is opened from. */
    public synchronized FormView getRootView() {
        if (root == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("home");
            parameter.setRootPageId(parameter.getPageId());
            root = new FormView(parameter, null);
            views.put(parameter.getPageId(), root);
        }
        return root;
    }

    public synchronized void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized void unregister(FormView view) {
        views.remove(view.getPageId());
    }

    /** Brings the open view to the front: it becomes the current view. */
    public synchronized void activate(FormView view) {
        if (views.remove(view.getPageId()) != null) {
            views.put(view.getPageId(), view);
        }
    }

    /** The open views, oldest first (the root page first). */
    public synchronized List<FormView> getViews() {
        return new ArrayList<>(views.values());
    }

    /** The most recently opened (or activated) view that is still open, or null. */
    public synchronized FormView getCurrentView() {
        FormView current = null;
        for (FormView view : views.values()) {
            if (view != root) {
                current = view;
            }
        }
        return current;
    }

    public synchronized void log(String line) {
        log.add(line);
    }

    /** The lines logged since the last call. */
    public synchronized List<String> drainLog() {
        List<String> lines = new ArrayList<>(log);
        log.clear();
        return lines;
    }
}
