// Stand-in for the host platform: an open form. It holds the show parameter, the model (a data entity of the form's
// entity, new or loaded by pk), the controls built from the metadata, the page cache, the plug-ins the metadata
// names (each given this view) and a record of what it showed. It fires the host's events to every plug-in in
// order (clicks to the listeners registered on the control), runs operations through AbstractOperate, opens child
// forms and calls their close callbacks.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    /** Record kinds kept on the view but not printed by the console. */
    private static final List<String> SILENT = java.util.Arrays.asList("visible", "enable", "action", "view", "loading");
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected BaseModel model;
    protected final FormRoot root = new FormRoot();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final List<String> children = new ArrayList<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, JSONObject meta) {
        this.parameter = parameter;
        this.meta = meta;
    }

    /** Opens the form of the parameter from the parent: the plug-ins run; null if preOpenForm cancelled it. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String number = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = number == null ? null : MetadataDao.getMetadataByNumber(number);
        if (meta == null) {
            throw new KDBizException("The form " + number + " does not exist.");
        }
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            // The host carries the show parameter to the new page as JSON: an array arrives as a list.
            if (param.getValue() instanceof Object[]) {
                param.setValue(new ArrayList<>(java.util.Arrays.asList((Object[]) param.getValue())));
            }
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
            if (parameter.getAppId() == null) {
                parameter.setAppId(parent.getFormShowParameter().getAppId());
            }
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("appId"));
        }
        FormView view = list ? new ListView((ListShowParameter) parameter, meta) : new FormView(parameter, meta);
        view.parent = parent;
        return view.start() ? view : null;
    }

    private boolean start() {
        ControlBuilder.build(meta, root, this instanceof ListView);
        addStandardControls();
        indexControls(root);
        model = new BaseModel(entityNumber(), getPageId(), parameter.getCustomParams());
        model.setChangeListener(this::firePropertyChanged);
        for (String className : pluginClassNames()) {
            plugins.add(newPlugin(className));
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        each(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return false;
        }
        SessionManager.getCurrent().register(this);
        if (parent != null) {
            parent.children.add(getPageId());
        }
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(new EventObject(this)));
        loadData();
        each(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        each(p -> p.afterBindData(new EventObject(this)));
        openEmbeddedForms(meta.getJSONArray("controls"));
        return true;
    }

    /** A container whose metadata names a "formId" holds that form: it opens inside the container. */
    private void openEmbeddedForms(JSONArray items) {
        for (Object item : items == null ? Collections.emptyList() : items) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject control = (JSONObject) item;
            if (control.getString("formId") != null) {
                FormShowParameter child = new FormShowParameter();
                child.setFormId(control.getString("formId"));
                child.getOpenStyle().setShowType(ShowType.InContainer);
                child.getOpenStyle().setTargetKey(control.getString("key"));
                showForm(child);
            }
            openEmbeddedForms(control.getJSONArray("items"));
        }
    }

    private AbstractFormPlugin newPlugin(String className) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
            plugin.setView(this);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("The plug-in " + className + " cannot be created: " + e);
        }
    }

    /** The entity of the model: the form's own. */
    protected String entityNumber() {
        return meta == null ? parameter.getFormId() : meta.getString("number");
    }

    protected List<String> pluginClassNames() {
        return names(meta.getJSONArray("plugins"));
    }

    protected static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (Object item : array) {
                names.add(item instanceof JSONObject ? ((JSONObject) item).getString("className") : String.valueOf(item));
            }
        }
        return names;
    }

    /** Controls every view of this kind has without declaring them (a list's grid, tree, toolbar and filter). */
    protected void addStandardControls() {
    }

    private void indexControls(Container container) {
        for (Control control : container.getItems()) {
            addControl(control);
            if (control instanceof Container) {
                indexControls((Container) control);
            }
        }
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.putIfAbsent(control.getKey(), control);
    }

    /** A bill opened with a pk is loaded from the store; otherwise new data is created (afterCreateNewData). */
    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !pk.toString().isEmpty() && !"0".equals(pk.toString())) {
            model.load(pk);
        } else {
            model.createNewData();
            each(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    /** Binds the data to the controls: embedded bill lists read their rows. */
    protected void bindData() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof BillList && ((BillList) control).hasEntity()) {
                ((BillList) control).refresh();
            }
        }
    }

    /** Runs the event on every plug-in of the view, in order. */
    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugIns() {
        return Collections.unmodifiableList(plugins);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        each(p -> p.propertyChanged(args));
    }

    // ---- what the view showed ----

    /** Records what the view showed; the console prints it (visibility and enabling are only kept). */
    public void record(String kind, String text) {
        synchronized (records) {
            records.add(kind + ": " + text);
        }
        if (!SILENT.contains(kind)) {
            SessionManager.getCurrent().log("[" + label() + "] " + kind + ": " + text);
        }
    }

    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** The form number (for a list: "<entity> list") and page id. */
    public String label() {
        return parameter.getFormId() + " " + getPageId();
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enable;
    }

    public List<String> getChildPageIds() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean hasPendingConfirm() {
        return !confirms.isEmpty();
    }

    /** The page cache's values (a copy). */
    public Map<String, String> getPageCacheValues() {
        synchronized (cache) {
            return new LinkedHashMap<>(cache);
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                synchronized (cache) {
                    return cache.get(key);
                }
            }

            @Override
            public void put(String key, String value) {
                synchronized (cache) {
                    cache.put(key, value);
                }
            }

            @Override
            public void put(Map<String, String> values) {
                synchronized (cache) {
                    cache.putAll(values);
                }
            }

            @Override
            public void remove(String key) {
                synchronized (cache) {
                    cache.remove(key);
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityNumber();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /** Opens the child form (its plug-ins run); an unknown form is recorded as not available. */
    @Override
    public void showForm(FormShowParameter child) {
        String number = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() + " list" : child.getFormId();
        String pk = child instanceof BillShowParameter && ((BillShowParameter) child).getPkId() != null
                ? " pk=" + ((BillShowParameter) child).getPkId() : "";
        if (MetadataDao.getMetadataByNumber(child instanceof ListShowParameter
                ? ((ListShowParameter) child).getBillFormId() : child.getFormId()) == null) {
            record("opened", number + pk + " (no such form in the stand-in) params=" + child.getCustomParams());
            return;
        }
        record("opened", number + pk + " page " + child.getPageId() + " (" + child.getOpenStyle().getShowType() + ")");
        open(child, this);
        if (child.getOpenStyle().getShowType() == ShowType.InContainer) {
            // A form shown inside a container of this page leaves this page in front.
            activate();
        }
    }

    /** Closes the form unless a plug-in cancels; then its plug-ins are destroyed, the close callback of its parameter
     * runs on the parent, and a parent list shows its rows again. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            record("close", "cancelled by a plug-in");
            return;
        }
        closed = true;
        SessionManager.getCurrent().unregister(this);
        each(AbstractFormPlugin::destroy);
        for (String childId : children) {
            FormView child = (FormView) SessionManager.getCurrent().getView(childId);
            if (child != null && child.parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
                child.closed = true;
                SessionManager.getCurrent().unregister(child);
            }
        }
        record("closed", returnData == null ? "" : "returned " + returnData);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            callBack.invoke(parent, returnData);
        }
        if (parent instanceof ListView && !parent.closed) {
            ((ListView) parent).getBillList().refresh();
        }
    }

    @Override
    public void activate() {
        SessionManager.getCurrent().activate(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action", "sendFormAction");
        action.put("pageId", view.getPageId());
        synchronized (actions) {
            actions.add(action);
        }
        record("action", "sendFormAction " + view.getPageId());
    }

    @Override
    public Object getActionResult() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here, unlike the host, which shows the tip for that long.
        record("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        // The message type is ignored here, unlike the host, which shows the box in the style of
        // that type.
        record("message", title + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, options, listener});
        record("confirm", message + " [" + options + "] (answer with: confirm yes|no)");
    }

    /** Answers the latest confirm box: confirmCallBack to the named plug-in, else to every plug-in. */
    public void answerConfirm(boolean yes) {
        if (confirms.isEmpty()) {
            throw new KDBizException("No confirm box is open.");
        }
        Object[] confirm = confirms.remove(confirms.size() - 1);
        MessageBoxOptions options = (MessageBoxOptions) confirm[1];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[2];
        MessageBoxResult result = yes ? MessageBoxResult.Yes : options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener == null ? null : listener.getCallBackId(), result);
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            each(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void showLoading(LocaleString text) {
        // This is only recorded here, unlike the host, which covers the page with a loading mask
        // that shows the text.
        record("loading", String.valueOf(text));
    }

    @Override
    public void hideLoading() {
        record("loading", "hidden");
    }

    /** Binds the data to every control again (the bill lists read their rows), with the bind-data events. */
    @Override
    public void updateView() {
        each(p -> p.beforeBindData(new EventObject(this)));
        bindData();
        each(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof BillList && ((BillList) control).hasEntity()) {
            ((BillList) control).refresh();
        }
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleValue);
        }
        record("visible", String.join(",", keys) + "=" + visibleValue);
    }

    @Override
    public void setEnable(Boolean enableValue, String... keys) {
        for (String key : keys) {
            enable.put(key, enableValue);
        }
        record("enable", String.join(",", keys) + "=" + enableValue);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Control control = controls.get(key);
        if (control != null) {
            control.setMeta(new JSONObject(metadata));
        }
        record("view", "control " + key + " metadata updated");
    }

    @Override
    public void cacheFormShowParameter() {
        record("view", "show parameter cached");
    }

    @Override
    public void openUrl(String url) {
        // This is only recorded here, unlike the host, which opens the address in the browser.
        record("url", url);
    }

    // ---- operations ----

    /** The operation of this key in the metadata of the view's entity, or null. */
    public JSONObject operation(String key) {
        JSONObject entityMeta = MetadataDao.getMetadataByNumber(entityNumber());
        JSONArray operations = entityMeta == null ? null : entityMeta.getJSONArray("operations");
        if (operations != null) {
            for (int i = 0; i < operations.size(); i++) {
                if (key.equals(operations.getJSONObject(i).getString("key"))) {
                    return operations.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /**
     * Runs the operation as the host does: beforeDoOperation to every plug-in (the source is the AbstractOperate);
     * unless cancelled the operation runs (new, refresh and close act on the view; the others execute on the data
     * through AbstractOperate), then afterDoOperation with the result.
     */
    @Override
    public void invokeOperation(String operateKey) {
        JSONObject operation = operation(operateKey);
        if (operation == null) {
            throw new KDBizException("The operation " + operateKey + " does not exist on " + entityNumber() + ".");
        }
        String type = operation.getString("type") == null ? operateKey : operation.getString("type");
        boolean onView = "new".equals(type) || "refresh".equals(type) || "close".equals(type);
        DynamicObject[] entities = onView ? new DynamicObject[0] : operationEntities();
        if (entities == null) {
            return;
        }
        AbstractOperate operate = AbstractOperate.create(entityNumber(), operateKey, OperateOption.create());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operationRows());
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation", operateKey + " cancelled by a plug-in");
            return;
        }
        OperationResult result;
        if (onView) {
            result = new OperationResult();
            result.setSuccess(true);
        } else {
            result = operate.execute(entities);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        if (onView) {
            viewOperation(type);
            return;
        }
        String name = operation.getString("name") == null ? operateKey : operation.getString("name");
        if (result.isSuccess()) {
            if (!"donothing".equals(type)) {
                showSuccessNotification(name + " succeeded.");
            }
        } else {
            StringBuilder message = new StringBuilder(name + " failed.");
            if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                message.append(' ').append(result.getMessage());
            } else {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    message.append(' ').append(info.getMessage());
                }
            }
            showErrorNotification(message.toString());
        }
        afterOperation(result);
    }

    /** The data an operation of the form runs on: its data entity. Null stops the operation. */
    protected DynamicObject[] operationEntities() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    /** After an operation the form shows the stored data again (a saved new bill is then open by its key). */
    protected void afterOperation(OperationResult result) {
        Object pk = model.getDataEntity().getPkValue();
        if (result.isSuccess() && pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty()
                && kd.bos.orm.DataStore.load(entityNumber(), pk) != null) {
            model.load(pk);
            if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() == null) {
                ((BillShowParameter) parameter).setPkId(pk);
            }
            updateView();
        }
    }

    /** new: new data (afterCreateNewData); refresh: the stored data again; close: closes the form. */
    protected void viewOperation(String type) {
        switch (type) {
            case "new":
                model.createNewData();
                each(p -> p.afterCreateNewData(new EventObject(this)));
                each(p -> p.afterBindData(new EventObject(this)));
                break;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (pk != null && kd.bos.orm.DataStore.load(entityNumber(), pk) != null) {
                    model.load(pk);
                }
                updateView();
                break;
            default:
                close();
        }
    }

    // ---- what the user does (the console calls these) ----

    /** A click on the control: beforeClick, then click, to the listeners registered on it. */
    public void click(String key) {
        Control control = requireControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        for (ClickListener listener : listeners) {
            listener.click(event);
        }
        afterClick(control);
    }

    /** What the host does itself after a click no plug-in cancelled: the control's operation, if it has one. */
    protected void afterClick(Control control) {
        String operationKey = control.getMeta().getString("operationKey");
        if (operationKey != null && !closed) {
            invokeOperation(operationKey);
        }
    }

    /** A toolbar item: beforeItemClick and itemClick to every plug-in, then its operation, if it is one. */
    public void itemClick(String itemKey) {
        String operationKey = itemOperation(itemKey);
        Object source = controls.containsKey(itemKey) ? controls.get(itemKey) : this;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(source, itemKey, operationKey);
        each(p -> p.itemClick(event));
        if (operationKey != null && !closed) {
            invokeOperation(operationKey);
        }
    }

    /** The operation of a toolbar item: its "operationKey", else the operation of the same key (also without
     * the host's item prefixes tbl, bar_ and btn). */
    public String itemOperation(String itemKey) {
        Control control = controls.get(itemKey);
        if (control != null && control.getMeta().getString("operationKey") != null) {
            return control.getMeta().getString("operationKey");
        }
        for (Control toolbar : controls.values()) {
            JSONArray items = toolbar.getMeta().getJSONArray("items");
            if (items != null) {
                for (Object item : items) {
                    if (item instanceof JSONObject && itemKey.equals(((JSONObject) item).getString("key"))
                            && ((JSONObject) item).getString("operationKey") != null) {
                        return ((JSONObject) item).getString("operationKey");
                    }
                }
            }
        }
        for (String prefix : new String[]{"", "tbl", "bar_", "btn"}) {
            if (itemKey.startsWith(prefix) && operation(itemKey.substring(prefix.length())) != null) {
                return itemKey.substring(prefix.length());
            }
        }
        return null;
    }

    public Control requireControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new KDBizException("The form has no control " + key + ".");
        }
        return control;
    }

    @Override
    public String toString() {
        return label();
    }
}
