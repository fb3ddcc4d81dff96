/*
 * Drives a tree-grouped list of knowledge records or question-and-answer pairs: the group tree on
 * the left filters the list, and toolbar items act on the selected rows. Tree buttons are checked
 * in beforeClick and carried out in click or confirmCallBack, and toolbar items are checked for
 * permission in beforeItemClick before itemClick opens the matching dialog. Results come back
 * through closedCallBack, which refreshes the tree or list, links knowledge to question-and-answer
 * rows, or shows generation results. A static distributed cache, keyed by page id, remembers which
 * question-and-answer record is open in the side drawer; beforeShowBill uses it and beforeClosed
 * removes it.
 */
package kd.ai.km.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.service.KMDataService;
import kd.ai.km.utils.EntityUtils;
import kd.ai.km.utils.KMJobTaskUtils;
import kd.ai.km.utils.KMManageUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.FilterControlContext;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 知识基础列表插件：知识、QA对
 *
 */
public class KMBaseListPlugin extends AbstractTreeListPlugin {
    /**
     * Resource project key passed with every localized string lookup in this class; changing it
     * makes all message keys resolve against another project.
     */
    private static final String SYSTEM = "ai-km";
    /**
     * Knowledge manager entity that links a knowledge entity (kmentityid) to its
     * question-and-answer entity (kmqaentityid); selectAssociateKnl and validatePerm query it in
     * each direction.
     */
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String CUSTOMFILTER = "customfilter";
    private static final String FILTER_COLUMN_USEORG_FIELD = "org.id";
    private static final String BTN_QA_NEW = "tblqanew";
    private static final String BTN_ASSOCIATE_KNL = "associateknl";
    private static final String BTN_IMPORT_KNL = "importknl";
    private static final String BTN_IMPORT_QA = "importkmqa";
    private static final String BTN_GEN_QA = "genqa";
    private static final String TREE_BTN_NEW = "btngroupnew";
    private static final String TREE_BTN_EDIT = "btngroupedit";
    private static final String TREE_BTN_DELETE = "btngroupdel";
    private static final String FORM_KNL_GROUP_EDIT = "aikm_knl_menutree_edit";
    private static final String PARAM_USEORG = "useOrg";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_CURRENT_GROUP_ID = "currentGroupId";
    private static final String PARAM_GROUP_STATUS = "status";
    private static final String PARAM_GROUP_ENTITY = "groupEntity";
    private static final String OPERATE_GROUP_NEW = "new";
    private static final String OPERATE_GROUP_EDIT = "edit";
    private static final String IMPORT_KNL = "importknl";
    private static final String IMPORTKMQA = "importkmqa";
    private static final String AIKM_KNL_QA_IMPORT = "aikm_knl_qa_import";
    /**
     * Property path read from a question-and-answer row to get the id of the knowledge it is
     * linked to.
     */
    private static final String PROP_ASSOCIATE_ID = "associateknl.id";
    private static final String COLUMN_ASSOCIATE_NAME = "associateknl_name";
    private static final String BILLLISTAP = "billlistap";
    private static final String CALLBACK_GROUP_EDIT = "callBackGroupEdit";
    private static final String CALLBACK_QA_EDIT = "callBackQAEdit";
    private static final String CALLBACK_ASSOCIATE_KNL = "callBackAssociateKnl";
    private static final String CALLBACK_DELETE_TREE_NODE = "callBackDeleteTreeNode";
    private static final String CALLBACK_TASK_GEN_QA = "taskGenQA";
    /**
     * Cache key prefix; the page id is appended so that each open list page tracks its own drawer
     * record.
     */
    private static final String CACHE_OPENED_QA_DATA_ID = "openedQADataId";
    private static final String SIMDETECT = "simidetect";
    private static final String CALLBACK_TASK_GEN_INDEX = "CALLBACK_TASK_GENINDEX";
    /**
     * Static, so it is shared by every instance of this plugin; only the page-id suffix on each
     * key keeps pages apart.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
            new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        this.addClickListeners(TREE_BTN_NEW, TREE_BTN_EDIT, TREE_BTN_DELETE);
        // Tree buttons (Vector controls) go through beforeClick then click, and toolbar items go
        // through beforeItemClick then itemClick.
        this.addItemClickListeners(BTN_QA_NEW, IMPORTKMQA, BTN_QA_NEW, BTN_GEN_QA, SIMDETECT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the presence of the showQAList custom parameter matters; its value is ignored.
        boolean selectQATab = this.getView().getFormShowParameter().getCustomParams().containsKey("showQAList");
        if (selectQATab) {
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabqa");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Labels every tree node below the root as public or specified, depending on the
        // visiblerange of the group record with the same id.
        ITreeModel treeModel = this.getTreeModel();
        String groupEntity = treeModel.getGroupProp().getBaseEntityId();
        TreeNode root = treeModel.getRoot();
        List<TreeNode> children = new ArrayList<>(10);
        // The root node itself is not collected, so it never gets a label.
        this.collectChildrenNodes(root, children);
        List<TreeNodeLabel> publicTreeNodeLabel = Collections.singletonList(new TreeNodeLabel(ResManager.loadKDString("公开",
                "KMBaseListPlugin_11", SYSTEM), "#26B175"));
        List<TreeNodeLabel> specifyTreeNodeLabel = Collections.singletonList(new TreeNodeLabel(ResManager.loadKDString("指定",
                "KMBaseListPlugin_12", SYSTEM), "#FF991C"));
        // One query reads all groups of the group entity, and each node id is then looked up in
        // this list.
        List<String> publicGroupIds = this.getPublicGroupIds(groupEntity);

        for (TreeNode treeNode : children) {
            String id = treeNode.getId();
            List<Map<String, String>> labelPara = treeNode.getLabelPara();
            // Nodes that already carry labels are left as they are, so a later bind does not
            // overwrite them.
            if (CollectionUtils.isNotEmpty(labelPara)) {
                continue;
            }

            treeNode.setLabelShowType(1);
            // Any group whose visiblerange is not exactly "public", including null, gets the
            // "specified" label.
            treeNode.setLabelPara(publicGroupIds.contains(id) ? publicTreeNodeLabel : specifyTreeNodeLabel);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Focusing the root before the search keeps the results from being limited to the group
        // selected earlier.
        this.getTreeListView().focusRootNode();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        FilterControlContext context = filterContainer.getContext().getFilterControlContext();
        // The tree is rebuilt only when the filter context reports that this click actually
        // started a search.
        if (context.isTriggerSearch()) {
            this.getTreeListView().refreshTreeView();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // In lookup (selection) mode only, rows are limited to the organization passed in the
        // useOrg custom parameter; for example "100" adds the filter org.id = 100L. A non-numeric
        // value throws NumberFormatException from Long.parseLong.
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        if (lsp.isLookUp()) {
            String useOrg = (String) lsp.getCustomParam(PARAM_USEORG);
            if (StringUtils.isNotBlank(useOrg)) {
                Long useOrgId = Long.parseLong(useOrg);
                e.addCustomQFilter(new QFilter(FILTER_COLUMN_USEORG_FIELD, QCP.equals, useOrgId));
            }
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Decides which organization's groups the tree shows, then filters the tree on
        // createorg.id.
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        // Ordering tree nodes by id keeps their order stable across refreshes.
        treeModel.getQueryParas().put("order", "id");
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        Long useOrgId = RequestContext.get().getOrgId();
        // Lookup mode takes the organization from the useOrg custom parameter and falls back to
        // the request organization. Normal mode takes it from the useOrg page-cache entry and
        // falls back to the request organization. The value set above is therefore only kept in
        // lookup mode when the parameter is blank.
        if (lsp.isLookUp()) {
            String useOrg = (String) lsp.getCustomParam(PARAM_USEORG);
            if (StringUtils.isNotBlank(useOrg)) {
                useOrgId = Long.parseLong(useOrg);
            }
        } else {
            String useOrg = this.getPageCache().get(PARAM_USEORG);
            useOrgId = StringUtils.isBlank(useOrg) ? RequestContext.get().getOrgId() : Long.parseLong(useOrg);
        }

        QFilter groupFilter = new QFilter("createorg.id", QCP.equals, useOrgId);
        this.getTreeModel().getTreeFilter().add(groupFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // A new bill opened from the list gets the focused group as groupId so it is created
        // inside that group; the root and a blank focus pass nothing.
        BillShowParameter parameter = e.getParameter();
        TreeView treeView = getTreeListView().getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isNotBlank(focusNodeId) && !StringUtils.equals(focusNodeId, getTreeModel().getRoot().getId())) {
            parameter.setCustomParam(PARAM_GROUP_ID, focusNodeId);
        }

        //问答对弹侧滑表单
        String formId = parameter.getFormId();
        // Forms whose id ends in "_qa" are question-and-answer bills; they open in a 30%-wide side
        // drawer rather than the default display.
        if (StringUtils.isNotBlank(formId) && formId.endsWith("_qa")) {
            String openedQAId = (String) cache.get(CACHE_OPENED_QA_DATA_ID + "_" + this.getView().getPageId());
            Object currentQAId = parameter.getPkId();
            // The same record is not opened twice: with record 123 already in the drawer, opening
            // 123 again finds "123" in the cache and is cancelled, while opening 456 stores "456"
            // and goes ahead.
            if (StringUtils.isNotBlank(openedQAId) && StringUtils.isNotBlank(currentQAId) &&
                    StringUtils.equals(openedQAId, currentQAId.toString())) {
                e.setCancel(true);
                return;
            }

            // A new record has no primary key, so "0" is stored; a later open with a blank key
            // fails the isNotBlank test above and is never cancelled.
            cache.put(CACHE_OPENED_QA_DATA_ID + "_" + this.getView().getPageId(),
                    StringUtils.isBlank(currentQAId) ? "0" : currentQAId.toString());
            parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            StyleCss css = new StyleCss();
            css.setWidth("30%");
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.getOpenStyle().setPlaceholder(false);
            // Closing the drawer reaches the CALLBACK_QA_EDIT case of closedCallBack, which
            // reloads the bill list.
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_QA_EDIT));
            parameter.setCaption(ResManager.loadKDString("问答对", "KMBaseListPlugin_0",
                    SYSTEM));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Guards the tree buttons before click runs: edit and delete are refused on the root, and
        // delete is also refused while the group still holds knowledge.
        Object source = evt.getSource();
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            String rootId = this.getTreeModel().getRoot().getId();
            String focusNodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            if (TREE_BTN_EDIT.equals(key) && StringUtils.equals(focusNodeId, rootId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "KMBaseListPlugin_9", SYSTEM));
                evt.setCancel(true);
            } else if (TREE_BTN_DELETE.equals(key)) {
                if (StringUtils.equals(focusNodeId, rootId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "KMBaseListPlugin_10", SYSTEM));
                    evt.setCancel(true);
                    return;
                }

                // The plugin serves both the knowledge list and the question-and-answer list, so
                // the manager is looked up by whichever kind of entity this list shows, told apart
                // by the "_qa" suffix.
                String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                KMDataService kmDataService = KMDataService.create();
                DynamicObject manager;
                if (entityNumber.endsWith("_qa")) {
                    manager = kmDataService.getManagerByQAEntityNumber(entityNumber);
                } else {
                    manager = kmDataService.getManagerByKMEntityNumber(entityNumber);
                }

                // The focused node id is parsed as a long group id. The root is rejected above, so
                // this parse is only reached for real group nodes. manager is dereferenced
                // without a null check, so the list's entity must map to a knowledge manager
                // record.
                boolean knlExsit = kmDataService.isKnlExsit(manager.getString("number"), Long.parseLong(focusNodeId));
                if (knlExsit) {
                    this.getView().showTipNotification(ResManager.loadKDString("分组下存在知识，不允许删除。", "KMBaseListPlugin_6", SYSTEM));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // New and edit both open the same modal group form; delete only asks for confirmation, and
        // confirmCallBack does the actual deletion.
        Object source = evt.getSource();
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (TREE_BTN_NEW.equals(key) || TREE_BTN_EDIT.equals(key)) {
                // This class only reads the useOrg page-cache entry; when it is blank the group
                // form is not opened and a tip is shown instead.
                String useOrg = this.getPageCache().get(PARAM_USEORG);
                if (StringUtils.isBlank(useOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到业务组织，请重新选择组织。",
                            "KMBaseListPlugin_0", SYSTEM));
                    return;
                }

                TreeView treeView = getTreeListView().getTreeView();
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                String rootId = this.getTreeModel().getRoot().getId();
                String groupEntity = this.getTreeModel().getGroupProp().getBaseEntityId();
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(FORM_KNL_GROUP_EDIT);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_USEORG, useOrg);
                fsp.setCustomParam(PARAM_GROUP_ENTITY, groupEntity);
                // With the root or nothing focused, no currentGroupId is passed, so the group form
                // gets no current group.
                if (StringUtils.isNotBlank(focusNodeId) && !StringUtils.equals(rootId, focusNodeId)) {
                    fsp.setCustomParam(PARAM_CURRENT_GROUP_ID, focusNodeId);
                }

                // The status parameter tells the group form whether it was opened by the edit
                // button ("edit") or the new button ("new").
                fsp.setCustomParam(PARAM_GROUP_STATUS, TREE_BTN_EDIT.equals(key) ? OPERATE_GROUP_EDIT : OPERATE_GROUP_NEW);
                // The group form's close is handled by the CALLBACK_GROUP_EDIT case, which
                // refreshes the tree only when the form returns "dook".
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_GROUP_EDIT));
                this.getView().showForm(fsp);
            } else if (TREE_BTN_DELETE.equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("删除当前选择分组将同步删除所有下级分组，是否确认删除？", "KMBaseListPlugin_7", SYSTEM),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_DELETE_TREE_NODE));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        //1.验证有没有选中分组
        String itemKey = evt.getItemKey();
        // A new question-and-answer pair needs a real group, because beforeShowBill hands the
        // focused group to the new bill as groupId.
        if (BTN_QA_NEW.equals(itemKey)) {
            TreeView treeView = getTreeListView().getTreeView();
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            String rootId = this.getTreeModel().getRoot().getId();

            if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分组节点。", "KMBaseListPlugin_1", SYSTEM));
                evt.setCancel(true);
            }
        } else if (BTN_ASSOCIATE_KNL.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With no selection this cancels without running the permission check below.
            if (null == selectedRows || selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "KMBaseListPlugin_3", SYSTEM));
                evt.setCancel(true);
                return;
            }

            // Linking knowledge changes existing rows, so the item is checked against the
            // permission labelled "modify"; the item id string is passed to the permission service
            // as it is.
            String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            String permName = ResManager.loadKDString("修改", "KMBaseListPlugin_15", SYSTEM);
            boolean hasPerm = this.validatePerm(entityNumber, "4715a0df000000ac", permName);
            if (!hasPerm) {
                evt.setCancel(true);
            }
        } else if (IMPORT_KNL.equals(itemKey) || IMPORTKMQA.equals(itemKey) || BTN_GEN_QA.equals(itemKey)) {
            // Like the other branches, this cancels the click when the check fails, so itemClick
            // never runs for that item.
            String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            String permName = ResManager.loadKDString("新增", "KMBaseListPlugin_14", SYSTEM);
            boolean hasPerm = this.validatePerm(entityNumber, "47156aff000000ac", permName);
            if (!hasPerm) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case IMPORTKMQA:
                this.importQaForm();
                break;
            case BTN_ASSOCIATE_KNL:
                this.selectAssociateKnl();
                break;
            // Builds the generation settings from the selected knowledge ids, the knowledge
            // entity, the question-and-answer entity bound to the billlistap control, this
            // plugin's name, a background flag and the organization, and opens the configuration
            // dialog as a modal.
            case BTN_GEN_QA: {
                ListSelectedRowCollection listSelectedRows = ((IListView) this.getView()).getSelectedRows();
                if (listSelectedRows != null && !listSelectedRows.isEmpty()) {
                    Object[] ids = listSelectedRows.getPrimaryKeyValues();
                    String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
                    FormShowParameter parameter = new FormShowParameter();
                    // Arrays.asList wraps the primary-key array so the parameter holds a list of
                    // ids.
                    parameter.setCustomParam("knlIds", Arrays.asList(ids));
                    parameter.setCustomParam("entityNumber", billFormId);
                    String qaEntityNumber = EntityUtils.getBilllistBindEntityId(billFormId, BILLLISTAP);
                    parameter.setCustomParam("qaEntityNumber", qaEntityNumber);
                    parameter.setCustomParam("callBackPlugin", getPluginName());
                    parameter.setCustomParam("canBackground", "true");
                    String useOrg = this.getPageCache().get(PARAM_USEORG);
                    parameter.setCustomParam(PARAM_USEORG, useOrg);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The same parameters are also kept in the page cache as JSON under a key that
                    // includes the page id, so they can be read back later without the dialog.
                    this.getPageCache().put("genQAConfigParams_" + this.getView().getPageId(),
                            SerializationUtils.toJsonString(parameter.getCustomParams()));
                    parameter.setFormId("aikm_genqa_config");
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("至少选择一条记录。", "FieldsSelectF7Plugin_1", SYSTEM));
                }
            }
            break;
            case SIMDETECT:
                this.similarDetect();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Adds variables to the operation option before the operation runs: delete gets the entity
        // bound to the billlistap control, and save and submit get this page's id and plugin name.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "delete":
                String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                String bindEntityId = EntityUtils.getBilllistBindEntityId(billFormId, BILLLISTAP);
                // The variable is set only when a bound entity is found, so a delete from a list
                // without that control carries no bindentityid.
                if (StringUtils.isNotBlank(bindEntityId)) {
                    operate.getOption().setVariableValue("bindentityid", bindEntityId);
                }
                break;
            case "save":
            case "submit":
                operate.getOption().setVariableValue("pageid", this.getView().getPageId());
                operate.getOption().setVariableValue("pluginname", getPluginName());
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Clicking the linked-knowledge name opens that knowledge record instead of the
        // question-and-answer row.
        if (COLUMN_ASSOCIATE_NAME.equals(fieldName)) {
            // Cancelling first stops the default handling of the link even when the lookup below
            // finds nothing.
            args.setCancel(true);
            ListSelectedRow currentRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            Object qaKnlId = currentRow.getPrimaryKeyValue();
            String billFormId = ((ListView) this.getView()).getBillFormId();
            // The link id is read again from the database rather than from the grid row; if the
            // row is gone, nothing opens.
            DynamicObject qaKnlObj = QueryServiceHelper.queryOne(billFormId, PROP_ASSOCIATE_ID,
                    new QFilter[]{new QFilter("id", QCP.equals, qaKnlId)});
            if (null == qaKnlObj) {
                return;
            }

            Object associateKnlId = qaKnlObj.get(PROP_ASSOCIATE_ID);
            BillShowParameter fsp = new BillShowParameter();
            // The knowledge form id comes from dropping the last three characters of the
            // question-and-answer entity id, for example "xxx_qa" gives "xxx", so this relies on
            // the "_qa" suffix.
            fsp.setFormId(billFormId.substring(0, (billFormId.length() - 3)));
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setPkId(associateKnlId);
            // Both the form status and the bill status are set to view, so the record opens
            // read-only in a new main tab.
            fsp.setStatus(OperationStatus.VIEW);
            fsp.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only the action ids of callbacks set up in this class are handled; any other id falls
        // through and does nothing.
        switch (actionId) {
            case CALLBACK_GROUP_EDIT:
                if ("dook".equals(returnData)) {
                    this.getTreeListView().focusRootNode();
                    this.getTreeListView().refreshTreeView();
                }
                break;
            case CALLBACK_QA_EDIT: {
                BillList billList = this.getControl(BILLLISTAP);
                billList.refresh();
            }
            break;
            case CALLBACK_ASSOCIATE_KNL:
                // Only a returned selection collection counts; a dialog closed without choosing
                // returns something else and nothing is linked. Only the first selected knowledge
                // row is used.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRow selectedDocKnl = ((ListSelectedRowCollection) returnData).get(0);
                    this.associateKnlToQA(selectedDocKnl.getPrimaryKeyValue());
                }
                break;
            case CALLBACK_TASK_GEN_QA:
                // A null result, for example from a closed dialog, shows nothing.
                if (returnData != null) {
                    this.showGenQAResult(returnData);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Any answer other than Yes to the delete confirmation leaves the tree unchanged.
        if (CALLBACK_DELETE_TREE_NODE.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            String groupEntityId = this.getTreeModel().getGroupProp().getBaseEntityId();
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // The focused node id is parsed as a long group id, and the ids returned for it by
            // getAllSubGroupIds are all deleted in a single delete operation on the group entity.
            List<Long> allSubGroupIds = KMDataService.create().getAllSubGroupIds(groupEntityId, Long.parseLong(focusNodeId));
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", groupEntityId,
                    allSubGroupIds.toArray(), OperateOption.create());
            // When the operation fails, its message is shown and the tree is left as it was, focus
            // included.
            if (!deleteResult.isSuccess()) {
                this.getView().showTipNotification(deleteResult.getMessage());
                return;
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "KMBaseListPlugin_8", SYSTEM));
            // The deleted node no longer exists, so focus moves to the root before the tree and
            // list reload.
            this.getTreeListView().focusRootNode();
            this.getTreeListView().refresh();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes this page's drawer-tracking entry so it does not stay in the shared cache after
        // the page closes.
        cache.remove(CACHE_OPENED_QA_DATA_ID + "_" + this.getView().getPageId());
    }

    /**
     * 获取可见范围为公开的分组id
     */
    private List<String> getPublicGroupIds(String entityNumber) {
        // The query has no filter, so it reads every group of the entity whatever its
        // organization; ids are read as strings so they match TreeNode ids directly.
        DynamicObjectCollection groups = QueryServiceHelper.query(entityNumber, "id,visiblerange", null);
        if (groups.isEmpty()) {
            // No groups gives an empty list, and every node is then labelled "specified".
            return new ArrayList<>(0);
        } else {
            List<String> groupIds = new ArrayList<>(groups.size());
            for (DynamicObject group : groups) {
                String visibleRange = group.getString("visiblerange");
                if ("public".equals(visibleRange)) {
                    groupIds.add(group.getString("id"));
                }
            }
            return groupIds;
        }
    }

    /**
     * 递归收集所有子节点
     */
    private void collectChildrenNodes(TreeNode node, List<TreeNode> allNodes) {
        // Adds all children of a level before going down into each child, so a root with A (child
        // A1) and B gives [A, B, A1]; a leaf or a null child list stops the recursion.
        List<TreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }

        allNodes.addAll(children);
        for (TreeNode child : children) {
            this.collectChildrenNodes(child, allNodes);
        }
    }

    /**
     * Opens the question-and-answer import dialog for this list's entity and organization. When
     * the page has a tree view, a real group must be focused and is passed as groupId; without a
     * tree view the dialog opens with no group.
     */
    private void importQaForm() {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = formShowParameter.getBillFormId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("formId", formId);
        String useOrg = this.getPageCache().get(PARAM_USEORG);
        showParameter.setCustomParam(PARAM_USEORG, useOrg);
        TreeView treeView = this.getControl("treeview");
        if (null != treeView) {
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            String rootId = this.getTreeModel().getRoot().getId();
            if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分组节点。", "KMBaseListPlugin_1", SYSTEM));
                return;
            }

            showParameter.setCustomParam(PARAM_GROUP_ID, focusNodeId);
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(AIKM_KNL_QA_IMPORT);
        this.getView().showForm(showParameter);
    }

    private void selectAssociateKnl() {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String qaKMEntityNumber = formShowParameter.getBillFormId();
        // Follows the link from the question-and-answer entity number to its entity id, then to
        // the manager row through kmqaentityid, then to the knowledge entity id and number, and
        // opens that knowledge list as a selection dialog.
        String qaKMEntityid = MetadataDao.getIdByNumber(qaKMEntityNumber, MetaCategory.Entity);
        DynamicObject managerData = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, "kmentityid",
                new QFilter[]{new QFilter("kmqaentityid", QCP.equals, qaKMEntityid)});
        if (null == managerData) {
            // With no manager row there is no knowledge entity to pick from, so the click ends
            // with a business exception shown to the user.
            throw new KDBizException(ResManager.loadKDString("未查询到知识库信息。", "KMBaseListPlugin_5", SYSTEM));
        }
        String docKMEntityId = managerData.getString("kmentityid");
        String docKMEntityNumber = MetadataDao.getNumberById(docKMEntityId);
        // The false argument opens the list in single-select mode, which is why closedCallBack
        // reads only the first returned row.
        ListShowParameter docKnlSelectF7 = ShowFormHelper.createShowListForm(docKMEntityNumber, false);
        docKnlSelectF7.setCloseCallBack(new CloseCallBack(this, CALLBACK_ASSOCIATE_KNL));
        String useOrg = this.getPageCache().get(PARAM_USEORG);
        // The organization is passed on as useOrg; in lookup mode setFilter turns it into an
        // org.id filter on the knowledge list.
        docKnlSelectF7.setCustomParam(PARAM_USEORG, useOrg);
        this.getView().showForm(docKnlSelectF7);
    }

    private void associateKnlToQA(Object knlId) {
        // Links the chosen knowledge to every selected question-and-answer row and copies the
        // knowledge expiry time onto them.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // If the selection was cleared while the dialog was open, nothing is changed.
        if (null == selectedRows || selectedRows.isEmpty()) {
            return;
        }
        List<Object> selectedQAIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String qaKMEntityNumber = formShowParameter.getBillFormId();
        // Full records are loaded rather than queried, because they are changed and written back
        // with SaveServiceHelper.update.
        DynamicObject[] qaKnlDatas = BusinessDataServiceHelper.load(selectedQAIds.toArray(), EntityMetadataCache.getDataEntityType(qaKMEntityNumber));
        KMDataService kmDataService = KMDataService.create();
        DynamicObject manager = kmDataService.getManagerByQAEntityNumber(qaKMEntityNumber);
        // The knowledge entity number comes from the manager number through KMManageUtils, not
        // from the manager's stored entity id.
        String kmEntityNumber = KMManageUtils.getKMEntityNumber(manager.getString("number"));
        DynamicObject kmData = QueryServiceHelper.queryOne(kmEntityNumber, "expiretime",
                new QFilter[]{new QFilter("id", QCP.equals, knlId)});
        Object expireTime = kmData.get("expiretime");
        for (DynamicObject qaKnlData : qaKnlDatas) {
            qaKnlData.set("associateknl", knlId);
            // The expiry time is copied only when the knowledge has one, so without it each row
            // keeps its own expiry.
            if (null != expireTime) {
                qaKnlData.set("expiretime", expireTime);
            }
        }

        SaveServiceHelper.update(qaKnlDatas);
        this.getView().showSuccessNotification(ResManager.loadKDString("关联知识成功。", "KMBaseListPlugin_4", SYSTEM));
        BillList billList = this.getControl(BILLLISTAP);
        billList.refresh();
    }

    /**
     * Returns true when the user has the permission. Otherwise it returns false after showing a
     * message that names the knowledge base and the permission; the entity number stands for the
     * name when the entity id cannot be resolved or no knowledge manager matches it.
     */
    private boolean validatePerm(String entityNumber, String permItem, String permName) {
        // The check uses the current user, the app id of this list form, the entity number and the
        // permission item.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), entityNumber, permItem);
        if (!hasPerm) {
            String msg = ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                    "KMBaseListPlugin_13", SYSTEM);
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            if (StringUtils.isBlank(entityId)) {
                this.getView().showErrorNotification(String.format(msg, entityNumber, permName));
                return false;
            }
            QFilter filter = new QFilter("kmentityid", QCP.equals, entityId);
            // The OR filter finds the manager whether the entity is the knowledge entity or the
            // question-and-answer entity, so both lists name the same knowledge base in the
            // message.
            filter.or("kmqaentityid", QCP.equals, entityId);
            DynamicObject manager = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, "name", new QFilter[]{filter});
            if (null == manager) {
                this.getView().showErrorNotification(String.format(msg, entityNumber, permName));
                return false;
            }

            this.getView().showErrorNotification(String.format(msg, manager.getString("name"), permName));
            return false;
        }

        return true;
    }

    private void showGenQAResult(Object returnData) {
        // Both values come from the job result; success is compared with the exact string "true",
        // so a missing value counts as failure.
        String success = KMJobTaskUtils.getJobTaskParam(returnData, "success");
        String errorInfos = KMJobTaskUtils.getJobTaskParam(returnData, "errorInfos");
        if (!"true".equals(success)) {
            // With no error details a generic retry tip is shown; otherwise errorInfos is a JSON
            // array of strings, for example ["a","b"], which is shown as "a" and "b" on separate
            // lines.
            if (StringUtils.isBlank(errorInfos)) {
                this.getView().showTipNotification(ResManager.loadKDString("生成失败，请重试。", "KMBaseListPlugin_16",
                        SYSTEM));
            } else {
                List<String> errorInfoList = SerializationUtils.fromJsonString(errorInfos, List.class);
                String title = ResManager.loadKDString("生成失败", "KMBaseListPlugin_17", SYSTEM);
                this.getView().showMessage(title, String.join("\n", errorInfoList), MessageTypes.Default);
            }

            return;
        }

        // A successful run can still list errors for some of the knowledge; they are shown first,
        // and the result dialog then opens anyway.
        if (StringUtils.isNotBlank(errorInfos)) {
            List<String> errorInfoList = SerializationUtils.fromJsonString(errorInfos, List.class);
            if (null != errorInfoList && !errorInfoList.isEmpty()) {
                String title = ResManager.loadKDString("部分知识生成失败", "KMBaseListPlugin_18", SYSTEM);
                this.getView().showMessage(title, String.join("\n", errorInfoList), MessageTypes.Default);
            }
        }

        // The result dialog gets this page's id, the knowledge entity, the organization and the
        // prompt, last configuration, security prompt and count taken from the job result.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("aikm_genqa_result");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("pageId", this.getView().getPageId());
        fsp.setCustomParam("kmEntityNumber", ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
        fsp.setCustomParam(PARAM_USEORG, this.getView().getPageCache().get(PARAM_USEORG));
        fsp.setCustomParam("prompt", KMJobTaskUtils.getJobTaskParam(returnData, "prompt"));
        fsp.setCustomParam("lastConfigs", KMJobTaskUtils.getJobTaskParam(returnData, "lastConfigs"));
        fsp.setCustomParam("securityPrompt", KMJobTaskUtils.getJobTaskParam(returnData, "securityPrompt"));
        fsp.setCustomParam("genCount", KMJobTaskUtils.getJobTaskParam(returnData, "genCount"));
        this.getView().showForm(fsp);
    }

    private void similarDetect() {
        // The empty-selection check runs only when the view is a ListView; the cast when reading
        // the ids below is not guarded by that test.
        if (this.getView() instanceof ListView && ((ListView) this.getView()).getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要检测的问答对。", "KMBaseListPlugin_2", SYSTEM));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("aikm_similarity_issue");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        ListShowParameter currentListShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entityNumber = currentListShowParameter.getBillFormId();
        // The entity number is passed only when it is not blank; the selected ids are always
        // passed as the primary-key array.
        if (StringUtils.isNotBlank(entityNumber)) {
            formShowParameter.setCustomParam("entitynumber", entityNumber);
        }

        Object[] selectedIds = ((ListView) getView()).getSelectedRows().getPrimaryKeyValues();
        formShowParameter.setCustomParam("selectedids", selectedIds);
        this.getView().showForm(formShowParameter);
    }
}
