// Stand-in for the host platform: builds the controls of a form from its metadata: the declared "controls"
// (containers hold their "items") and an edit control for every field, plus a grid for every entry without one.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetadataDao;

public class ControlBuilder {

    /** Adds the form's controls to the root; for a list only the declared controls ("listControls", else "controls"). */
    public static void build(JSONObject meta, Container root, boolean list) {
        JSONArray declared = list && meta.getJSONArray("listControls") != null ? meta.getJSONArray("listControls")
                : meta.getJSONArray("controls");
        addDeclared(declared, root, meta.getJSONArray("items"));
        if (!list) {
            addFields(meta.getJSONArray("fields"), root);
        }
    }

    private static void addDeclared(JSONArray items, Container parent, JSONArray designItems) {
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject json = (JSONObject) item;
            Control control = newControl(json.getString("type"));
            control.setKey(json.getString("key"));
            control.setMeta(boundEntity(json, designItems));
            parent.getItems().add(control);
            if (control instanceof Container) {
                addDeclared(json.getJSONArray("items"), (Container) control, designItems);
            }
        }
    }

    private static void addFields(JSONArray fields, Container parent) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String type = field.getString("type");
            if ("entry".equals(type) || "subentry".equals(type)) {
                if (find(parent, key) == null) {
                    EntryGrid grid = new EntryGrid();
                    grid.setKey(key);
                    parent.getItems().add(grid);
                }
                addFields(field.getJSONArray("fields"), parent);
                continue;
            }
            if (find(parent, key) != null) {
                continue;
            }
            FieldEdit edit;
            switch (type == null ? "" : type) {
                case "basedata":
                case "org":
                case "user":
                case "parent":
                    edit = new BasedataEdit();
                    break;
                case "mulbasedata":
                case "attachment":
                    edit = new MulBasedataEdit();
                    break;
                case "combo":
                    edit = new ComboEdit();
                    break;
                default:
                    edit = new FieldEdit();
            }
            edit.setKey(key);
            edit.setMeta(field);
            parent.getItems().add(edit);
        }
    }

    /** The control's metadata with the entity that the designer item of the same id binds it to (a list's entity). */
    private static JSONObject boundEntity(JSONObject json, JSONArray designItems) {
        if (designItems == null || json.getString("id") == null) {
            return json;
        }
        for (int i = 0; i < designItems.size(); i++) {
            JSONObject item = designItems.getJSONObject(i);
            if (json.getString("id").equals(item.getString("id")) && item.getString("entityId") != null) {
                JSONObject bound = (JSONObject) json.clone();
                String number = MetadataDao.getNumberById(item.getString("entityId"));
                bound.put("entity", number == null ? item.getString("entityId") : number);
                return bound;
            }
        }
        return json;
    }

    /** The control of this key in the container or below it, or null. */
    public static Control find(Container container, String key) {
        for (Control control : container.getItems()) {
            if (key.equals(control.getKey())) {
                return control;
            }
            if (control instanceof Container) {
                Control found = find((Container) control, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Control newControl(String type) {
        switch (type == null ? "" : type) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "tab":
                return new Tab();
            case "billlist":
                return new BillList();
            case "treeview":
                return new TreeView();
            case "markdown":
                return new Markdown();
            case "search":
                return new Search();
            case "listbox":
                return new Listbox();
            case "customcontrol":
                return new CustomControl();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "filtercontainer":
                return new FilterContainer();
            case "vector":
                return new Vector();
            case "toolbar":
            case "container":
                return new Container();
            default:
                return new Control();
        }
    }
}
