// Stand-in for the host platform: an open list of an entity (its bill form). Its plug-ins are the metadata's
// "listPlugins" and the parameter's extra ones. It holds the bill list control "billlistap" with the listed rows,
// selection and focused row, a toolbar, a filter container and, for a tree list (metadata "listType": "tree",
// "treeEntity", "treeField"), the tree view and tree model; the focused node filters the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.ControlBuilder;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView, ITreeListView {
    public static final String BILL_LIST = "billlistap";
    private TreeListModel treeModel;

    public ListView(ListShowParameter parameter, JSONObject meta) {
        super(parameter, meta);
        if ("tree".equals(meta.getString("listType"))) {
            String treeField = meta.getString("treeField");
            String treeEntity = meta.getString("treeEntity");
            if (treeEntity == null) {
                IDataEntityProperty group = EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getProperty(treeField);
                treeEntity = group instanceof DynamicComplexProperty ? ((DynamicComplexProperty) group).getBaseEntityId() : null;
            }
            treeModel = new TreeListModel(treeField, treeEntity);
        }
    }

    @Override
    protected String entityNumber() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginClassNames() {
        List<String> names = names(meta.getJSONArray("listPlugins"));
        names.addAll(((ListShowParameter) parameter).getCustPlugins());
        return names;
    }

    @Override
    protected void addStandardControls() {
        if (ControlBuilder.find(root, BILL_LIST) == null) {
            BillList billList = new BillList();
            billList.setKey(BILL_LIST);
            root.getItems().add(billList);
        }
        ((BillList) ControlBuilder.find(root, BILL_LIST)).setEntityId(getBillFormId());
        for (String[] standard : new String[][]{{"toolbarap", "toolbar"}, {"filtercontainerap", "filtercontainer"},
                {"treeview", "treeview"}}) {
            if (ControlBuilder.find(root, standard[0]) == null && (treeModel != null || !"treeview".equals(standard[1]))) {
                Control control = ControlBuilder.newControl(standard[1]);
                control.setKey(standard[0]);
                root.getItems().add(control);
            }
        }
        if (treeModel != null) {
            ((TreeView) ControlBuilder.find(root, "treeview")).getTreeState().setFocusNodeId(TreeListModel.ROOT_ID);
        }
    }

    /**
     * A list creates new data of its entity for its plug-ins (afterCreateNewData), and loads no bill. The list of an
     * entity with an org field filters by the main org, the signed-in user's: the page cache holds it as "createOrg"
     * and "useOrg".
     */
    @Override
    protected void loadData() {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (property instanceof DynamicComplexProperty && "bos_org".equals(((DynamicComplexProperty) property).getBaseEntityId())) {
                String org = String.valueOf(kd.bos.context.RequestContext.get().getOrgId());
                getPageCache().put("createOrg", org);
                getPageCache().put("useOrg", org);
                break;
            }
        }
        model.createNewData();
        each(p -> p.afterCreateNewData(new EventObject(this)));
    }

    /** The filter container is set up, the tree read (refreshNode first) and the rows listed. */
    @Override
    protected void bindData() {
        FilterContainer container = getControl("filtercontainerap");
        if (container != null) {
            container.getCommonFilterColumns().clear();
            container.getCommonFilterColumns().addAll(commonFilterColumns());
            FilterContainerInitEvent event = new FilterContainerInitEvent(container, container.getCommonFilterColumns());
            for (FilterContainerInitListener listener : new ArrayList<>(container.getFilterContainerInitListeners())) {
                listener.filterContainerInit(event);
            }
            container.getFilters().clear();
            for (FilterColumn column : container.getCommonFilterColumns()) {
                if (!column.getDefaultValues().isEmpty()) {
                    container.getFilters().add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
                } else if (column.getConstantDefaultValue() != null) {
                    container.getFilters().add(new QFilter(column.getFieldName(), "=", column.getConstantDefaultValue()));
                }
            }
        }
        reload();
    }

    /** The combo, boolean and basedata fields of the entity (a basedata filters by "<field>.id"). */
    private List<FilterColumn> commonFilterColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (property instanceof DynamicComplexProperty) {
                columns.add(new CommonFilterColumn(property.getName() + ".id"));
            } else if (property instanceof DynamicProperty && ("combo".equals(((DynamicProperty) property).getFieldType())
                    || "boolean".equals(((DynamicProperty) property).getFieldType()))) {
                columns.add(new CommonFilterColumn(property.getName()));
            }
        }
        return columns;
    }

    /** setFilter to every list plug-in; the filters they add. */
    public List<QFilter> fireSetFilter(Object source) {
        SetFilterEvent event = new SetFilterEvent(source);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        return event.getCustomQFilters();
    }

    /** The filters of the view: the focused tree node (and the nodes below it), the filter container's search, and
     * for a lookup list of approved rows the audited status. */
    public List<QFilter> viewFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (treeModel != null) {
            String focus = getTreeView().getTreeState().getFocusNodeId();
            if (focus != null && !focus.isEmpty() && !TreeListModel.ROOT_ID.equals(focus)) {
                filters.add(new QFilter(treeModel.getGroupProp().getName() + ".id", "in", treeModel.subtreeIds(focus)));
            }
        }
        FilterContainer container = getControl("filtercontainerap");
        if (container != null) {
            filters.addAll(container.getFilters());
        }
        ListShowParameter listParameter = (ListShowParameter) parameter;
        if (listParameter.isLookUp() && listParameter.isShowApproved()
                && EntityMetadataCache.getDataEntityType(getBillFormId()).getProperty("status") != null) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return filters;
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** Shows another entity's rows in the list. */
    public void changeListView(String billFormId) {
        getBillList().setEntityId(billFormId);
        record("view", "list shows " + billFormId);
    }

    /** Reads the tree and the rows again and binds the page again, with the bind-data events. */
    @Override
    public void refresh() {
        each(p -> p.beforeBindData(new EventObject(this)));
        reload();
        each(p -> p.afterBindData(new EventObject(this)));
    }

    /** Reads the tree (of a tree list) and the rows again. */
    private void reload() {
        if (treeModel != null) {
            refreshTreeView();
        }
        getBillList().refresh();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentRow();
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public boolean isTreeList() {
        return treeModel != null;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void focusRootNode() {
        getTreeView().getTreeState().setFocusNodeId(TreeListModel.ROOT_ID);
    }

    /** Reads the tree again: refreshNode to the tree list plug-ins (they add tree filters), then the group rows. */
    @Override
    public void refreshTreeView() {
        treeModel.getTreeFilter().clear();
        RefreshNodeEvent event = new RefreshNodeEvent(this, TreeListModel.ROOT_ID);
        each(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(event);
            }
        });
        treeModel.load();
        String focus = getTreeView().getTreeState().getFocusNodeId();
        if (focus == null || treeModel.getRoot().find(focus) == null) {
            focusRootNode();
        }
    }

    /** Focuses a tree node; the list shows the rows of that group. */
    public void focusNode(String nodeId) {
        if (treeModel == null || treeModel.getRoot().find(nodeId) == null) {
            throw new kd.bos.exception.KDBizException("The tree has no node " + nodeId + ".");
        }
        getTreeView().getTreeState().setFocusNodeId(nodeId);
        getBillList().refresh();
    }

    /** Opens a bill of the list (new when pk is null): beforeShowBill to the list plug-ins, then the bill opens. */
    public void showBill(Object pk, BillOperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        if (pk != null) {
            bill.setPkId(pk);
        }
        bill.setBillStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        });
        if (!event.isCancel()) {
            showForm(bill);
        }
    }

    /** A list operation runs on the selected rows, read from the store. */
    @Override
    protected DynamicObject[] operationEntities() {
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows.isEmpty()) {
            showTipNotification("Select the rows to run the operation on.");
            return null;
        }
        List<DynamicObject> entities = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            DynamicObject entity = DataStore.load(getBillFormId(), row.getPrimaryKeyValue());
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities.toArray(new DynamicObject[0]);
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    @Override
    protected void afterOperation(OperationResult result) {
        getBillList().refresh();
    }

    /** new opens a new bill; refresh reads the tree and rows again; close closes the list. */
    @Override
    protected void viewOperation(String type) {
        switch (type) {
            case "new":
                showBill(null, BillOperationStatus.ADDNEW);
                break;
            case "refresh":
                refresh();
                break;
            default:
                close();
        }
    }

    /** The tree's new-group button (btnnew) opens a new bill of the tree's group entity under the focused node. */
    @Override
    protected void afterClick(Control control) {
        super.afterClick(control);
        if (treeModel == null || !"btnnew".equals(control.getKey()) || isClosed()) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(treeModel.getGroupProp().getBaseEntityId());
        bill.setBillStatus(BillOperationStatus.ADDNEW);
        bill.getOpenStyle().setShowType(ShowType.Modal);
        showForm(bill);
        String focus = getTreeView().getTreeState().getFocusNodeId();
        FormView group = (FormView) kd.bos.mvc.SessionManager.getCurrent().getView(bill.getPageId());
        if (group != null && focus != null && !TreeListModel.ROOT_ID.equals(focus)
                && group.getModel().getDataEntity().getDynamicObjectType().getProperty("parent") != null) {
            group.getModel().setValue("parent", Long.valueOf(focus));
        }
    }

    /** A lookup list's OK button returns the selected rows to the parent and closes. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && ((ListShowParameter) parameter).isLookUp() && getControl(key) == null) {
            returnDataToParent(getSelectedRows());
            close();
            return;
        }
        super.click(key);
    }

    @Override
    public String label() {
        return getBillFormId() + " list " + getPageId();
    }
}
