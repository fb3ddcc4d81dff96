// Stand-in for the host platform: the console host. It boots the stand-in (metadata and host data), signs in the
// seeded administrator, then reads one command a line and prints what the host would show. Each command fires the
// events the host fires for that user action; none holds job-specific logic. `new Console().execute(line)` runs one
// command and returns what it printed.
package kd.bos.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class Console {
    private static final int LARGE_TEXT_LENGTH = 255;
    private static final String[] CONTROLLERS = {"kd.ai.km.openapi.AIKMAPIService", "kd.ai.km.openapi.AIKMInstanceAPIService"};
    private static final String HELP = String.join("\n",
            "open FORM [param=value ...]   open a form, a bill (pk=KEY) or the list of an entity (type=list|bill|form,",
            "                              app=APP, lookup=true; other params become custom params)",
            "show                          fields, entries, list rows, tree, what the form showed, opened forms",
            "set FIELD VALUE [ROW]         set a field (basedata: key; multi-basedata: keys by commas; null clears)",
            "                              or type the text of a markdown editor",
            "f7 FIELD KEYS [ROW]           choose basedata in the field's selection list (before/after F7 events)",
            "click KEY | item KEY | op KEY a control click, a toolbar item, an operation",
            "select ROW... | select CONTROL ROW...   select list rows (or grid rows)",
            "focus NODE | row ENTRY INDEX | dblclick ROW | link FIELD ROW",
            "search KEY TEXT               a search box; for a filter container TEXT is field=v1,v2 or field~text",
            "tab KEY TAB | listbox KEY ITEM | upload KEY FILE | event KEY NAME JSON",
            "confirm yes|no | close | view [PAGEID] | api PATH JSON | quit",
            "task CLASS [JSON]             run a schedule task class now, as a scheduled run does, with JSON params");
    private static boolean booted;

    public Console() {
        boot();
    }

    /** Loads metadata and host data and signs in the seeded administrator in the administrator's org. */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        MetadataDao.getMetadataByNumber("bos_user");
        List<DynamicObject> admins = DataStore.find("bos_user", new QFilter[]{new QFilter("isadmin", "=", true)}, "id");
        if (admins.isEmpty()) {
            throw new IllegalStateException("The host data holds no administrator (bos_user with isadmin true).");
        }
        DynamicObject admin = admins.get(0);
        long orgId = admin.getDynamicObjectType().getProperty("org") == null ? 0L : admin.getLong("org");
        String account = System.getProperty("account.id", "aikm");
        RequestContext.get().signIn(admin.getLong("id"), orgId, account, account);
        booted = true;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Console console = new Console();
        out.println("Stand-in host ready: signed in as user " + RequestContext.get().getCurrUserId()
                + ", org " + RequestContext.get().getOrgId() + ", account " + RequestContext.get().getAccountId()
                + ". Type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String printed = console.execute(line);
            if (!printed.isEmpty()) {
                out.println(printed);
            }
            if ("quit".equals(line.trim())) {
                break;
            }
        }
    }

    /** Runs one command; returns what it printed (with what the open forms showed meanwhile). */
    public String execute(String line) {
        String trimmed = line == null ? "" : line.trim();
        if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
            try {
                run(trimmed);
            } catch (Throwable e) {
                print("error: " + message(e));
            }
        }
        return String.join("\n", SessionManager.getCurrent().drainLog());
    }

    private static void print(String text) {
        SessionManager.getCurrent().log(text);
    }

    private static String message(Throwable e) {
        Throwable cause = e;
        while ((cause instanceof InvocationTargetException || cause.getMessage() == null) && cause.getCause() != null) {
            cause = cause instanceof InvocationTargetException ? ((InvocationTargetException) cause).getTargetException() : cause.getCause();
        }
        return cause instanceof KDBizException ? cause.getMessage() : cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    private void run(String line) throws Exception {
        List<String> words = tokens(line);
        String command = words.get(0).toLowerCase();
        switch (command) {
            case "help":
                print(HELP);
                return;
            case "quit":
                print("bye");
                return;
            case "open":
                open(words);
                return;
            case "api":
                api(arg(words, 1), rest(line, 2));
                return;
            case "task":
                task(arg(words, 1), rest(line, 2));
                return;
            case "view":
                view(words);
                return;
            case "confirm":
                confirm(arg(words, 1));
                return;
            default:
        }
        FormView view = current();
        switch (command) {
            case "show":
                show(view);
                break;
            case "set":
                set(view, arg(words, 1), arg(words, 2), words.size() > 3 ? Integer.parseInt(words.get(3)) : -1);
                break;
            case "f7":
                f7(view, arg(words, 1), arg(words, 2), words.size() > 3 ? Integer.parseInt(words.get(3)) : 0);
                break;
            case "click":
                view.click(arg(words, 1));
                break;
            case "item":
                view.itemClick(arg(words, 1));
                break;
            case "op":
                view.invokeOperation(arg(words, 1));
                break;
            case "select":
                select(view, words.subList(1, words.size()));
                break;
            case "focus":
                list(view).focusNode(arg(words, 1));
                print("focused node " + arg(words, 1));
                break;
            case "row":
                row(view, arg(words, 1), Integer.parseInt(arg(words, 2)));
                break;
            case "dblclick":
                dblclick(list(view), Integer.parseInt(arg(words, 1)));
                break;
            case "link":
                link(view, arg(words, 1), Integer.parseInt(arg(words, 2)));
                break;
            case "search":
                search(view, arg(words, 1), rest(line, 2));
                break;
            case "tab":
                tab(view, arg(words, 1), arg(words, 2));
                break;
            case "listbox":
                listbox(view, arg(words, 1), arg(words, 2));
                break;
            case "upload":
                upload(view, arg(words, 1), arg(words, 2));
                break;
            case "event":
                CustomEventArgs args = new CustomEventArgs(view.requireControl(arg(words, 1)), arg(words, 1), arg(words, 2), rest(line, 3));
                view.each(p -> p.customEvent(args));
                break;
            case "close":
                view.close();
                break;
            default:
                print("unknown command: " + command + " (type help)");
        }
    }

    // ---- command parts ----

    private static List<String> tokens(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }

    /** The raw text after the first n words. */
    private static String rest(String line, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                i++;
            }
        }
        String text = line.substring(Math.min(i, line.length())).trim();
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static String arg(List<String> words, int index) {
        if (index >= words.size()) {
            throw new KDBizException("Missing argument " + index + " of " + words.get(0) + " (type help).");
        }
        return words.get(index);
    }

    private static FormView current() {
        FormView view = SessionManager.getCurrent().getCurrentView();
        if (view == null) {
            throw new KDBizException("No form is open (open FORM first).");
        }
        return view;
    }

    private static ListView list(FormView view) {
        if (!(view instanceof ListView)) {
            throw new KDBizException("The current form is not a list.");
        }
        return (ListView) view;
    }

    private static void open(List<String> words) {
        String number = arg(words, 1);
        JSONObject meta = MetadataDao.getMetadataByNumber(number);
        if (meta == null) {
            print("unknown form: " + number);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String word : words.subList(2, words.size())) {
            int eq = word.indexOf('=');
            params.put(eq < 0 ? word : word.substring(0, eq), eq < 0 ? "true" : word.substring(eq + 1));
        }
        String modelType = meta.getString("modelType");
        boolean billModel = "BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType) || "KMModel".equals(modelType);
        String type = params.remove("type");
        if (type == null) {
            type = params.containsKey("pk") ? "bill" : billModel ? "list" : "form";
        }
        FormShowParameter parameter;
        if ("list".equals(type)) {
            ListShowParameter listParameter = "true".equals(params.remove("lookup"))
                    ? ShowFormHelper.createShowListForm(number, true) : new ListShowParameter();
            listParameter.setBillFormId(number);
            parameter = listParameter;
        } else if ("bill".equals(type)) {
            BillShowParameter bill = new BillShowParameter();
            String pk = params.remove("pk");
            if (pk != null) {
                bill.setPkId(pk.matches("-?\\d+") && !"string".equals(meta.getString("pkType")) ? (Object) Long.valueOf(pk) : pk);
            } else {
                bill.setBillStatus(BillOperationStatus.ADDNEW);
            }
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        if (!(parameter instanceof ListShowParameter)) {
            parameter.setFormId(number);
        }
        String caption = params.remove("caption");
        if (caption != null) {
            parameter.setCaption(caption);
        }
        FormView root = SessionManager.getCurrent().getRootView();
        String app = params.remove("app");
        root.getFormShowParameter().setAppId(app != null ? app : meta.getString("appId"));
        for (Map.Entry<String, String> param : params.entrySet()) {
            parameter.setCustomParam(param.getKey(), param.getValue());
        }
        root.showForm(parameter);
        if (SessionManager.getCurrent().getView(parameter.getPageId()) != null) {
            print("current: " + SessionManager.getCurrent().getCurrentView().label());
        } else {
            print("not opened: " + number + " (cancelled on opening)");
        }
    }

    private static void view(List<String> words) {
        if (words.size() > 1) {
            FormView view = (FormView) SessionManager.getCurrent().getView(words.get(1));
            if (view == null) {
                throw new KDBizException("No open page " + words.get(1) + ".");
            }
            view.activate();
        }
        for (FormView view : SessionManager.getCurrent().getViews()) {
            if (view != SessionManager.getCurrent().getRootView()) {
                print((view == SessionManager.getCurrent().getCurrentView() ? "* " : "  ") + view.label()
                        + " (parent " + view.getFormShowParameter().getParentPageId() + ")");
            }
        }
    }

    private static void confirm(String answer) {
        List<FormView> views = SessionManager.getCurrent().getViews();
        FormView current = SessionManager.getCurrent().getCurrentView();
        FormView target = current != null && current.hasPendingConfirm() ? current : null;
        for (int i = views.size() - 1; i >= 0 && target == null; i--) {
            if (views.get(i).hasPendingConfirm()) {
                target = views.get(i);
            }
        }
        if (target == null) {
            throw new KDBizException("No confirm box is open.");
        }
        target.answerConfirm("yes".equalsIgnoreCase(answer) || "ok".equalsIgnoreCase(answer));
        print("answered " + answer);
    }

    /** The property of a field of the model (header, entry or sub-entry), or null. */
    private static IDataEntityProperty property(BaseModel model, String field) {
        for (Object type : model.getDataEntityType().getAllEntities().values()) {
            IDataEntityProperty property = ((DynamicObjectType) type).getProperty(field);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /** The typed value of a text typed for the field. */
    private static Object value(IDataEntityProperty property, String text) throws Exception {
        if (text == null || "null".equals(text)) {
            return null;
        }
        if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getBaseEntityId() != null) {
            List<Object> keys = new ArrayList<>();
            for (String key : text.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key(key.trim()));
                }
            }
            return keys.toArray();
        }
        if (property instanceof DynamicComplexProperty) {
            return text.isEmpty() ? null : key(text);
        }
        if (property instanceof DynamicProperty) {
            switch (((DynamicProperty) property).getFieldType()) {
                case "boolean":
                    return "true".equalsIgnoreCase(text) || "1".equals(text);
                case "date":
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                default:
                    return text;
            }
        }
        return text;
    }

    private static Object key(String text) {
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    private static void set(FormView view, String field, String text, int row) throws Exception {
        BaseModel model = (BaseModel) view.getModel();
        IDataEntityProperty property = property(model, field);
        if (property == null && view.getControl(field) instanceof Markdown) {
            ((Markdown) view.getControl(field)).setText(text);
            return;
        }
        if (property == null) {
            throw new KDBizException("The form has no field " + field + ".");
        }
        Object value = value(property, text);
        if (value != null && property instanceof DynamicProperty && "largetext".equals(((DynamicProperty) property).getFieldType())) {
            // A large-text field keeps the whole text in its "_tag" field and its first part in itself.
            model.setValue(field + "_tag", value);
            print(field + "_tag = " + format(model.getValue(field + "_tag")));
            value = text.substring(0, Math.min(text.length(), LARGE_TEXT_LENGTH));
        }
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
        print(field + " = " + format(row >= 0 ? model.getValue(field, row) : model.getValue(field)));
    }

    /** The selection list of a basedata field: beforeF7Select, the value set, then afterF7Select with the rows. */
    private static void f7(FormView view, String field, String keys, int row) throws Exception {
        BaseModel model = (BaseModel) view.getModel();
        IDataEntityProperty property = property(model, field);
        Control control = view.getControl(field);
        if (!(control instanceof BasedataEdit) || property == null) {
            throw new KDBizException("The form has no basedata field " + field + ".");
        }
        String entity = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getBaseEntityId()
                : ((DynamicCollectionProperty) property).getBaseEntityId();
        ListShowParameter lookup = ShowFormHelper.createShowListForm(entity, control instanceof MulBasedataEdit);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(control, row, lookup);
        for (BeforeF7SelectListener listener : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
            listener.beforeF7Select(before);
        }
        if (before.isCancel()) {
            print("selection cancelled");
            return;
        }
        // Unlike the host, no selection list is shown: each typed key is loaded straight from the
        // store. Filters that a beforeF7Select listener puts on the lookup parameter therefore do
        // not narrow what can be chosen, and a key they would exclude is still set.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String key : keys.split(",")) {
            DynamicObject chosen = DataStore.load(entity, key(key.trim()));
            if (chosen == null) {
                throw new KDBizException("No " + entity + " " + key + ".");
            }
            DynamicObjectType type = chosen.getDynamicObjectType();
            rows.add(new ListSelectedRow(chosen.getPkValue(), type.getProperty("number") == null ? null : chosen.getString("number"),
                    type.getProperty("name") == null ? null : chosen.getString("name")));
        }
        Object value = value(property, keys);
        if (model.entryOf(field) != null) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
        if (control instanceof MulBasedataEdit) {
            AfterF7SelectEvent after = new AfterF7SelectEvent(control, rows);
            for (AfterF7SelectListener listener : new ArrayList<>(((MulBasedataEdit) control).getAfterF7SelectListeners())) {
                listener.afterF7Select(after);
            }
        }
        print(field + " = " + format(model.getValue(field)));
    }

    private static int[] ints(List<String> words) {
        int[] rows = new int[words.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Integer.parseInt(words.get(i));
        }
        return rows;
    }

    private static BillList firstBillList(FormView view) {
        for (Control control : view.getControls().values()) {
            if (control instanceof BillList && ((BillList) control).hasEntity()) {
                return (BillList) control;
            }
        }
        throw new KDBizException("The form has no list.");
    }

    private static void select(FormView view, List<String> words) {
        if (!words.isEmpty() && !words.get(0).matches("\\d+")) {
            Control control = view.requireControl(words.get(0));
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).setSelectRows(ints(words.subList(1, words.size())));
            } else if (control instanceof BillList) {
                ((BillList) control).select(ints(words.subList(1, words.size())));
            } else {
                throw new KDBizException(words.get(0) + " is neither a grid nor a list.");
            }
        } else {
            BillList list = view instanceof ListView ? ((ListView) view).getBillList() : firstBillList(view);
            list.select(ints(words));
        }
        print("selected " + String.join(" ", words));
    }

    /** Clicks a row of an entry grid (entryRowClick to its listeners), or focuses a row of a list. */
    private static void row(FormView view, String key, int index) {
        Control control = view.getControl(key);
        if (control instanceof BillList) {
            ((BillList) control).focus(index);
            print("focused row " + index);
            return;
        }
        EntryGrid grid = grid(view, key);
        grid.setSelectRows(new int[]{index});
        RowClickEvent event = new RowClickEvent(grid, index);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(event);
        }
        print("clicked row " + index + " of " + key);
    }

    private static EntryGrid grid(FormView view, String entryKey) {
        Control control = view.getControl(entryKey);
        if (control instanceof EntryGrid) {
            return (EntryGrid) control;
        }
        for (Control candidate : view.getControls().values()) {
            if (candidate instanceof EntryGrid && ((EntryGrid) candidate).getEntryKey().equals(entryKey)) {
                return (EntryGrid) candidate;
            }
        }
        throw new KDBizException("The form has no grid of the entry " + entryKey + ".");
    }

    /** A double click on a list row: listRowDoubleClick; then the bill opens (a lookup list returns the row). */
    private static void dblclick(ListView view, int index) {
        BillList list = view.getBillList();
        list.select(index);
        ListRowClickEvent event = new ListRowClickEvent(list, list.rowAt(index));
        view.each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(event);
            }
        });
        if (event.isCancel() || view.isClosed()) {
            return;
        }
        if (((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            view.returnDataToParent(view.getSelectedRows());
            view.close();
        } else {
            view.showBill(list.rowAt(index).getPrimaryKeyValue(), BillOperationStatus.EDIT);
        }
    }

    /** A hyperlink cell: in a list billListHyperLinkClick (then the bill opens unless cancelled); in a form the
     * hyperLinkClick of the grid of the field's entry, else of the form's list. */
    private static void link(FormView view, String field, int index) {
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            BillList list = listView.getBillList();
            list.select(index);
            HyperLinkClickArgs args = new HyperLinkClickArgs(list, field, index);
            view.each(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
            if (!args.isCancel() && !view.isClosed()) {
                listView.showBill(list.rowAt(index).getPrimaryKeyValue(), BillOperationStatus.EDIT);
            }
            return;
        }
        BaseModel model = (BaseModel) view.getModel();
        String entry = model.entryOf(field);
        if (entry != null) {
            EntryGrid grid = grid(view, entry);
            HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, index);
            for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperListeners())) {
                listener.hyperLinkClick(event);
            }
            return;
        }
        int dot = field.indexOf('.');
        Control header = view.getControl(field);
        if (dot < 0 && header != null && !(header instanceof BillList)) {
            // A hyperlink of the form's header goes to every plug-in that listens to hyperlinks.
            HyperLinkClickEvent event = new HyperLinkClickEvent(header, field, index);
            view.each(p -> {
                if (p instanceof HyperLinkClickListener) {
                    ((HyperLinkClickListener) p).hyperLinkClick(event);
                }
            });
            return;
        }
        BillList list = dot > 0 ? (BillList) view.requireControl(field.substring(0, dot)) : firstBillList(view);
        String column = dot > 0 ? field.substring(dot + 1) : field;
        list.select(index);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(list, column, index, list.rowAt(index));
        for (HyperLinkClickListener listener : new ArrayList<>(list.getHyperListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    private static void search(FormView view, String key, String text) {
        Control control = view.requireControl(key);
        if (control instanceof Search) {
            SearchEnterEvent event = new SearchEnterEvent(control, text);
            for (SearchEnterListener listener : new ArrayList<>(((Search) control).getEnterListeners())) {
                listener.search(event);
            }
            return;
        }
        if (!(control instanceof FilterContainer)) {
            throw new KDBizException(key + " is not a search box or a filter container.");
        }
        FilterContainer container = (FilterContainer) control;
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        List<QFilter> filters = new ArrayList<>();
        for (String condition : tokens(text)) {
            boolean like = condition.contains("~");
            int at = like ? condition.indexOf('~') : condition.indexOf('=');
            if (at <= 0) {
                throw new KDBizException("A condition is field=v1,v2 or field~text: " + condition);
            }
            String fieldName = condition.substring(0, at);
            List<Object> conditionValues = new ArrayList<>();
            for (String value : condition.substring(at + 1).split(",")) {
                conditionValues.add(value);
            }
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(fieldName)));
            item.put("Compare", like ? new ArrayList<>(java.util.Collections.singletonList("like")) : new ArrayList<>());
            item.put("Value", conditionValues);
            values.computeIfAbsent("customfilter", k -> new ArrayList<>()).add(item);
            filters.add(like ? new QFilter(fieldName, "like", "%" + conditionValues.get(0) + "%")
                    : new QFilter(fieldName, "in", conditionValues));
        }
        container.getFilters().clear();
        container.getFilters().addAll(filters);
        container.getContext().getFilterControlContext().setTriggerSearch(true);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container, values);
        view.each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        });
        SearchClickEvent event = new SearchClickEvent(container, values);
        for (SearchClickListener listener : new ArrayList<>(container.getSearchClickListeners())) {
            listener.click(event);
        }
        container.getContext().getFilterControlContext().setTriggerSearch(false);
        list(view).getBillList().refresh();
        print("searched: " + list(view).getBillList().getRows().size() + " rows");
    }

    private static void tab(FormView view, String key, String page) {
        Control control = view.requireControl(key);
        if (!(control instanceof Tab)) {
            throw new KDBizException(key + " is not a tab control.");
        }
        ((Tab) control).setCurrentTab(page);
        TabSelectEvent event = new TabSelectEvent(control, page);
        for (TabSelectListener listener : new ArrayList<>(((Tab) control).getTabSelectListeners())) {
            listener.tabSelected(event);
        }
        print("selected tab " + page);
    }

    private static void listbox(FormView view, String key, String item) {
        Control control = view.requireControl(key);
        if (!(control instanceof Listbox)) {
            throw new KDBizException(key + " is not a list box.");
        }
        ListboxEvent event = new ListboxEvent(control, item);
        for (ListboxClickListener listener : new ArrayList<>(((Listbox) control).getListboxClickListeners())) {
            listener.listboxClick(event);
        }
        print("clicked item " + item);
    }

    /** Keeps the local file as a temporary file and fires upload (an attachment panel gives file maps). */
    private static void upload(FormView view, String key, String path) throws Exception {
        Control control = view.requireControl(key);
        File file = new File(path);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String url = "tempfile/" + ID.genStringId() + "/" + file.getName();
        CacheFactory.getCommonCacheFactory().putTempFile(url, bytes);
        Object urlValue = url;
        if (control instanceof AttachmentPanel) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("url", url);
            info.put("name", file.getName());
            info.put("size", bytes.length);
            urlValue = info;
        }
        UploadEvent event = new UploadEvent(control, new Object[]{urlValue}, new Object[]{file.getName()});
        for (UploadListener listener : new ArrayList<>(control.getUploadListeners())) {
            listener.upload(event);
        }
        if (event.isCancel()) {
            print("upload refused" + (event.getCancelMsg() == null ? "" : ": " + event.getCancelMsg()));
        } else {
            print("uploaded " + file.getName() + " as " + url);
        }
    }

    /** Dispatches a job of the task class through the schedule service (it runs in this thread) and prints its task. */
    private static void task(String className, String json) {
        JobInfo job = new JobInfo();
        job.setId(className);
        job.setNumber(className);
        job.setTaskClassname(className);
        if (!json.isEmpty()) {
            job.getParams().putAll(JSON.parseObject(json));
        }
        print(String.valueOf(ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job))));
    }

    /** Calls the @ApiPostMapping method of the path, binding the JSON keys to the parameter names. */
    private static void api(String path, String json) throws Exception {
        JSONObject args = json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
        for (String className : CONTROLLERS) {
            Class<?> controller;
            try {
                controller = Class.forName(className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Method method : controller.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping == null || !mapping.value().equals(path)) {
                    continue;
                }
                Parameter[] parameters = method.getParameters();
                Object[] values = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    Object value = args.get(parameters[i].getName());
                    if (value instanceof JSONObject && parameters[i].getType() == OpenApiFile.class
                            && ((JSONObject) value).containsKey("path")) {
                        File file = new File(((JSONObject) value).getString("path"));
                        OpenApiFile apiFile = new OpenApiFile();
                        apiFile.setFileName(((JSONObject) value).getString("fileName") != null
                                ? ((JSONObject) value).getString("fileName") : file.getName());
                        apiFile.setFileData(Files.readAllBytes(file.toPath()));
                        value = apiFile;
                    }
                    values[i] = value == null ? null
                            : TypeUtils.cast(value, parameters[i].getParameterizedType(), ParserConfig.getGlobalInstance());
                }
                Object result = method.invoke(controller.newInstance(), values);
                print(JSON.toJSONString(result));
                return;
            }
        }
        print("unknown api: " + path);
    }

    // ---- show ----

    private static void show(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        print("== " + view.label() + " \"" + parameter.getFormConfig().getCaption() + "\" parent "
                + parameter.getParentPageId() + (parameter.getCustomParams().isEmpty() ? "" : " params " + parameter.getCustomParams()));
        if (view instanceof ListView) {
            showList((ListView) view);
        } else {
            showData((BaseModel) view.getModel());
            for (Control control : view.getControls().values()) {
                if (control instanceof BillList && ((BillList) control).hasEntity()) {
                    showRows(control.getKey() + " (" + ((BillList) control).getEntityId() + ")", (BillList) control);
                }
            }
        }
        if (!view.getPageCacheValues().isEmpty()) {
            print("page cache: " + view.getPageCacheValues());
        }
        List<String> hidden = new ArrayList<>();
        view.getVisibleStates().forEach((key, visible) -> {
            if (Boolean.FALSE.equals(visible)) {
                hidden.add(key);
            }
        });
        List<String> disabled = new ArrayList<>();
        view.getEnableStates().forEach((key, enabled) -> {
            if (Boolean.FALSE.equals(enabled)) {
                disabled.add(key);
            }
        });
        if (!hidden.isEmpty() || !disabled.isEmpty()) {
            print("hidden: " + hidden + "  disabled: " + disabled);
        }
        for (String record : view.getRecords()) {
            if (!record.startsWith("visible:") && !record.startsWith("enable:")) {
                print("shown " + record);
            }
        }
        for (String child : view.getChildPageIds()) {
            FormView childView = (FormView) SessionManager.getCurrent().getView(child);
            print("opened form " + child + (childView == null ? " (closed)" : ": " + childView.label()));
        }
    }

    private static void showData(BaseModel model) {
        DynamicObject data = model.getDataEntity();
        StringBuilder fields = new StringBuilder();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getBaseEntityId() == null
                    && ((DynamicCollectionProperty) property).getItemType() != null) {
                entries.add(property.getName());
            } else {
                fields.append(fields.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(format(data.get(property.getName())));
            }
        }
        print("fields: " + fields);
        for (String entry : entries) {
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            print("entry " + entry + ": " + rows.size() + " rows, current " + model.getEntryCurrentRowIndex(entry));
            for (int i = 0; i < rows.size(); i++) {
                print("  [" + i + "]" + (model.isRowShown(entry, rows.get(i)) ? " " : " (filtered out) ") + plain(rows.get(i)));
            }
        }
    }

    private static void showList(ListView view) {
        if (view.isTreeList()) {
            String focus = view.getTreeView().getTreeState().getFocusNodeId();
            print("tree (" + view.getTreeModel().getGroupProp().getBaseEntityId() + "), focus " + focus + ":");
            showNode(view.getTreeModel().getRoot(), "  ", focus);
        }
        showRows("list " + view.getBillFormId(), view.getBillList());
    }

    private static void showNode(TreeNode node, String indent, String focus) {
        String labels = node.getLabelPara() == null ? "" : " " + node.getLabelPara();
        print(indent + (node.getId().equals(focus) ? "> " : "") + node.getText() + " [" + node.getId() + "]" + labels);
        for (TreeNode child : node.getChildren()) {
            showNode(child, indent + "  ", focus);
        }
    }

    private static void showRows(String title, BillList list) {
        List<DynamicObject> rows = list.getRows();
        print(title + ": " + rows.size() + " rows (* selected, > focused)");
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).getPkValue();
            print("  [" + i + "]" + (list.isSelected(pk) ? "*" : " ") + (list.isFocused(pk) ? ">" : " ") + plain(rows.get(i)));
        }
    }

    /** The plain values of a row (entries left out), as field=value. */
    private static String plain(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getBaseEntityId() == null
                    && ((DynamicCollectionProperty) property).getItemType() != null) {
                continue;
            }
            Object value = row.get(property.getName());
            if (value == null || "".equals(value.toString()) || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
                continue;
            }
            text.append(text.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(format(value));
        }
        return text.toString();
    }

    private static String format(Object value) {
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            DynamicObjectType type = object.getDynamicObjectType();
            Object name = type.getProperty("name") == null ? null : object.get("name");
            text = object.getPkValue() + (name == null || name.toString().isEmpty() ? "" : " " + name);
        } else if (value instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.getDynamicObjectType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row;
                keys.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
            }
            text = keys.toString();
        } else if (value instanceof Date) {
            text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        } else if (value instanceof OrmLocaleValue) {
            text = value.toString();
        } else {
            text = value.toString();
        }
        text = text.replace("\n", "\\n");
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }
}
