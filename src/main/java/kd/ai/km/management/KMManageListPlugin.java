/*
 * Drives the knowledge-base management tree list: it opens, configures, enables, disables,
 * authorizes and recounts knowledge bases. Before the list opens, the app parameter knlversion is
 * checked, and a version below 4 swaps the list for a modal upgrade form on the parent page.
 * Toolbar items go through beforeItemClick then itemClick, and labels and vectors go through
 * beforeClick then click; each before-handler checks a permission item and cancels the event when
 * it is denied. Modal child forms return through closedCallBack, which refreshes the list or
 * copies configuration into the matching QA configuration. On data creation and on refresh, a
 * pooled background task recounts knowledge rows and referencing assistants for every manager,
 * saves them, and pushes the refreshed list to the root page.
 */
package kd.ai.km.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.utils.AppParameterUtils;
import kd.ai.km.utils.KMManageUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识库管理列表插件
 *
 */
public class KMManageListPlugin extends AbstractTreeListPlugin {
    private static final Logger log = LoggerFactory.getLogger(KMManageListPlugin.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call here, so all localized
     * messages resolve from the same project.
     */
    private static final String SYSTEM = "ai-km";
    /**
     * 知识库管理实体
     */
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    /**
     * 知识库配置实体
     */
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    /**
     * 知识库新增
     */
    private static final String ENTITY_KM_CREATE = "aikm_knl_create";
    /**
     * 知识库编辑
     */
    private static final String ENTITY_KM_EDIT = "aikm_knl_eidt";
    /**
     * 知识库授权
     */
    private static final String FORM_KM_UPDATE = "aikm_knl_perm_update";

    /**
     * Grid field whose hyperlink is intercepted in billListHyperLinkClick to open the knowledge
     * list instead of the default behaviour.
     */
    private static final String FIELD_NUMBER = "number";
    private static final String CONTROL_TREE = "treeview";
    private static final String BTN_NEW_KM = "tblnewkm";
    private static final String BTN_REFRESH = "tblrefresh";
    private static final String BTN_NEW_GROUP = "btnnew";
    private static final String BTN_EDIT_GROUP = "btnedit";
    private static final String BTN_DELETE_GROUP = "btndel";
    private static final String BTN_AUTHORIZATION = "btn_authorization";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_CONFIG = "btn_config";
    private static final String BTN_EDIT_KM = "editkm";
    private static final String TREE_TOOLBAR_NEW = "btnnew";
    /**
     * Page-cache key holding the business organization; when it is blank, itemClick refuses to
     * open the create form.
     */
    private static final String USE_ORG = "createOrg";
    private static final String PARAM_CREATE_ORG = "createorg";
    private static final String PARAM_GROUP_ID = "group";
    private static final String PARAM_MANAGER_ID = "manager_id";
    private static final String CALLBACK_CREATE_KM = "CallBackCreateKM";
    private static final String CALLBACK_EDIT_KM = "callBackEditKM";
    private static final String CALLBACK_EDIT_CONFIG = "CallBackEditConfig";
    /**
     * Registered in registerListener as a click control, while its action is taken in itemClick,
     * which opens the repository list through doSwitch.
     */
    public static final String SWITCH = "switch";

    /**
     * Permission item ids passed to PermissionServiceHelper.checkPermission for the authorization
     * and configuration labels.
     */
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";
    private static final String PERM_ITEM_CONFIG = "4S6=1DPCQ83G";

    /**
     * Toolbar keys are routed to beforeItemClick and itemClick, and the label and vector keys to
     * beforeClick and click, so each action's permission check runs before its handler.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[] {BTN_NEW_KM, BTN_REFRESH});
        addClickListeners(new String[] {BTN_NEW_GROUP, BTN_AUTHORIZATION, BTN_DISABLE, BTN_ENABLE, BTN_CONFIG,
                BTN_EDIT_KM, SWITCH});
    }

    /**
     * If knlversion is, for example, 3, this list's opening is cancelled and the upgrade form
     * opens modally on the parent page with the parent app id and needcompareversion=true. If the
     * parameter map or the key is missing, only an error is logged and the list opens normally.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Map<String, Object> result = AppParameterUtils.getAppParam();
        if (result != null && result.get("knlversion") != null) {
            int knlVersion = (int) result.get("knlversion");
            // 知识库版本过低时改为打开升级界面
            if (knlVersion < 4) {
                e.setCancel(true);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("aikm_upgrade_kmentity");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                String pageId = e.getFormShowParameter().getParentPageId();
                // The parent view is fetched from the session by the parent page id because this
                // form's own view is cancelled and cannot host the upgrade form.
                IFormView parentView = SessionManager.getCurrent().getView(pageId);
                String appId = parentView.getFormShowParameter().getAppId();
                formShowParameter.setCustomParam("appid", appId);
                formShowParameter.setCustomParam("needcompareversion", true);
                parentView.showForm(formShowParameter);
            }
        } else {
            log.error("KMManageListPlugin.preOpenForm 获取知识库版本失败。");
        }
    }

    /**
     * Every time the list creates its data, a background recount of knowledge and assistant counts
     * starts (see updateKnlAndAgentCount).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        updateKnlAndAgentCount();
    }

    /**
     * 点击“新增”时校验新增权限，无权限则取消操作。
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the new-knowledge-base item is guarded here; a cancelled event keeps itemClick from
        // opening the create form.
        String itemKey = evt.getItemKey();
        if (BTN_NEW_KM.equals(itemKey)) {
            String permName = ResManager.loadKDString("新增", "KMManageListPlugin_8", SYSTEM);
            boolean hasPerm = validatePerm("47156aff000000ac", permName);
            if (!hasPerm) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                // Refresh does not reload the grid directly; the background recount refreshes the
                // view after saving the new counts.
                updateKnlAndAgentCount();
                break;
            case BTN_NEW_KM:
                String useOrg = this.getPageCache().get(USE_ORG);
                if (StringUtils.isBlank(useOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到业务组织，请重新选择组织。",
                            "KMManageListPlugin_0", SYSTEM));
                    return;
                }
                TreeView treeView = this.getTreeListView().getTreeView();
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                String rootId = this.getTreeModel().getRoot().getId();
                // When no node or the root node is focused, the create form receives "0" as the
                // group instead of the root node id.
                if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
                    focusNodeId = "0";
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ENTITY_KM_CREATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_CREATE_ORG, useOrg);
                fsp.setCustomParam(PARAM_GROUP_ID, focusNodeId);
                // Closing the create form comes back as CALLBACK_CREATE_KM, which refreshes the
                // bill list.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                this.getView().showForm(fsp);
                break;
            case SWITCH:
                doSwitch();
                break;
            // Opens the hit-test page in a new main tab with source=km, adding the selected
            // primary keys as knowledgeids only when at least one row is selected.
            case "hittest":
                FormShowParameter hitTestParam = new FormShowParameter();
                hitTestParam.setFormId("bos_km_hittest");
                hitTestParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListSelectedRowCollection listSelectedRowCollection = ((BillList)this.getControl("billlistap")).getSelectedRows();
                hitTestParam.setCustomParam("source", "km");
                if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                    Object[] pks = listSelectedRowCollection.getPrimaryKeyValues();
                    hitTestParam.setCustomParam("knowledgeids", pks);
                }
                this.getView().showForm(hitTestParam);
            // The hittest case has no break and falls into default, which only breaks, so nothing
            // further runs.
            default:
                break;
        }
    }

    /**
     * Shows the gai_repo_info list, built by ShowFormHelper.createShowListForm, in the current
     * view.
     */
    private void doSwitch() {
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("gai_repo_info",true,0,false);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Mirrors click: cancelling here for a denied authorization, configuration or edit action
     * keeps click from opening the related form or running the related step.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            if (BTN_AUTHORIZATION.equals(key)) {
                String permName = ResManager.loadKDString("授权", "KMManageListPlugin_5", SYSTEM);
                boolean hasPerm = validatePerm(PERM_ITEM_AUTH, permName);
                if (!hasPerm) {
                    evt.setCancel(true);
                }
            } else if (BTN_CONFIG.equals(key)) {
                String permName = ResManager.loadKDString("配置", "KMManageListPlugin_6", SYSTEM);
                boolean hasPerm = validatePerm(PERM_ITEM_CONFIG, permName);
                if (!hasPerm) {
                    evt.setCancel(true);
                }
            }
        } else if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (BTN_EDIT_KM.equals(key)) {
                String permName = ResManager.loadKDString("修改", "KMManageListPlugin_7", SYSTEM);
                boolean hasPerm = validatePerm("4715a0df000000ac", permName);
                if (!hasPerm) {
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        Object focusRowPkId = getFocusRowPkId();
        // Every click action needs a focused row; with no focused primary key, even the enable and
        // disable labels do nothing.
        if (StringUtils.isBlank(focusRowPkId)) {
            return;
        }
        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            if (BTN_AUTHORIZATION.equals(key)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(FORM_KM_UPDATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // 知识库id
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                // The authorization form reuses the create callback id, so closing it also
                // refreshes the bill list.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                this.getView().showForm(fsp);
            } else if (BTN_DISABLE.equals(key)) {
                disableKM(focusRowPkId);
            } else if (BTN_ENABLE.equals(key)) {
                enableKM(focusRowPkId);
            } else if (BTN_CONFIG.equals(key)) {
                // Configuration uses the number of the current selected row rather than the
                // focused primary key, because the config lookup is keyed by the knowledge entity
                // number.
                ListSelectedRow currentRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
                openKMConfig(currentRow.getNumber());
            }
        } else if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (BTN_EDIT_KM.equals(key)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ENTITY_KM_EDIT);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // 知识库id
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                fsp.setStatus(OperationStatus.EDIT);
                // The edit form is opened in EDIT status, and its close callback refreshes the
                // list.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_KM));
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * 点击知识库编号时直接打开该知识库的列表查询界面
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (FIELD_NUMBER.equals(fieldName)) {
            // Cancelling stops the platform's default hyperlink handling, so only the knowledge
            // list of that row opens.
            args.setCancel(true);
            ListSelectedRow currentRow = ((ListView)this.getView()).getCurrentSelectedRowInfo();
            openKMList(currentRow.getNumber(), currentRow.getName());
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
        // A double click follows the same path as the number hyperlink, opening the list of that
        // row's knowledge entity.
        openKMList(currentRow.getNumber(), currentRow.getName());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case CALLBACK_CREATE_KM:
            case CALLBACK_EDIT_KM:
                BillList billList = this.getControl("billlistap");
                billList.refresh();
                break;
            case CALLBACK_EDIT_CONFIG:
                Object returnData = evt.getReturnData();
                // The configuration form is expected to return the knowledge entity number as a
                // String; any other return value, including null, skips the QA sync.
                if (returnData instanceof String) {
                    String kmEntityNumber = (String) returnData;
                    syncQAKMConfig(kmEntityNumber);
                }
            default:
                break;
        }
    }

    /**
     * 启用
     *
     * @param kmId
     */
    private void enableKM(Object kmId) {
        OperationResult result =
                OperationServiceHelper.executeOperate("enable", ENTITY_KM_MANAGER, new Object[] {kmId},
                        OperateOption.create());
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "KMManageListPlugin_3", SYSTEM));
        } else {
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!errorInfos.isEmpty()) {
                IOperateInfo errorInfo = errorInfos.get(0);
                this.getView().showTipNotification(errorInfo.getMessage());
            }
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 禁用
     *
     * @param kmId
     */
    private void disableKM(Object kmId) {
        OperationResult result =
                OperationServiceHelper.executeOperate("disable", ENTITY_KM_MANAGER, new Object[] {kmId},
                        OperateOption.create());
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "KMManageListPlugin_4", SYSTEM));
        } else {
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!errorInfos.isEmpty()) {
                IOperateInfo errorInfo = errorInfos.get(0);
                this.getView().showTipNotification(errorInfo.getMessage());
            }
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 打开知识库配置实体。
     *
     * @param kmNumber
     */
    private void openKMConfig(String kmNumber) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(ENTITY_KM_CONFIG);
        String kmEntityNumber = KMManageUtils.getKMEntityNumber(kmNumber);
        // 查询知识库配置数据
        DynamicObject kmConfig = QueryServiceHelper.queryOne(ENTITY_KM_CONFIG, "id",
                new QFilter[] {new QFilter("kmformid.id", "=", kmEntityNumber)});
        // queryOne returns null when no configuration row matches; the form then opens a new
        // configuration for the entity.
        Object configId = kmConfig == null ? null : kmConfig.get("id");
        bsp.setPkId(configId);
        bsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_CONFIG));
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setBillStatus(BillOperationStatus.EDIT);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setCustomParam("entityNumber", kmEntityNumber);
        bsp.setCustomParam("lockdesc", true);
        this.getView().showForm(bsp);
    }

    /**
     * Copies the main configuration into the configuration of the QA entity, found as entity
     * number plus "_qa", so for example "kmx" pairs with "kmx_qa". If either row is missing,
     * nothing is saved.
     */
    private void syncQAKMConfig(String kmEntityNumber) {
        DynamicObject kmConfig = BusinessDataServiceHelper.loadSingle(ENTITY_KM_CONFIG,
                new QFilter[] {new QFilter("kmformid.id", "=", kmEntityNumber)});
        DynamicObject qaKMConfig = BusinessDataServiceHelper.loadSingle(ENTITY_KM_CONFIG,
                new QFilter[] {new QFilter("kmformid.id", "=", kmEntityNumber + "_qa")});
        if (null == kmConfig || null == qaKMConfig) {
            return;
        }
        DataEntityPropertyCollection properties = kmConfig.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // Identity and link fields (id, kmformid and its id, name) and all localized
            // properties are skipped so the QA row keeps its own key, its target form and its own
            // texts.
            if ("id".equals(propName) || "kmformid".equals(propName) || "kmformid_id".equals(propName)
                    || "name".equals(propName) || property instanceof DynamicLocaleProperty) {
                continue;
            }
            qaKMConfig.set(propName, kmConfig.get(propName));
        }
        // Set after the copy loop so it overrides whatever enableindex value came from the main
        // configuration.
        qaKMConfig.set("enableindex", false);
        // Saved with the main configuration's entity type, which is valid because both rows are
        // loaded from ENTITY_KM_CONFIG.
        SaveServiceHelper.save(kmConfig.getDataEntityType(), new Object[]{qaKMConfig});
    }

    /**
     * 打开知识库列表查询界面，
     *
     * @param kmNumber
     * @param kmName
     */
    private void openKMList(String kmNumber, String kmName) {
        String entityNumber = KMManageUtils.getKMEntityNumber(kmNumber);
        try {
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException exp) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("编码为“%s”的知识库实体不存在。", "KMManageListPlugin_2", SYSTEM),
                            entityNumber));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entityNumber);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The new tab is captioned with the knowledge-base name instead of the entity's own
        // caption.
        lsp.setCaption(kmName);
        this.getView().showForm(lsp);
    }

    /**
     * 统计 “引用智能体的个数” 和 “知识库中的知识数”
     *
     */
    private void updateKnlAndAgentCount() {
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        if (lsp.isLookUp()) {
            return;
        }
        String pageId = this.getView().getPageId();
        ThreadPools.executeOnce("km_manager_knl_count_update", () -> {
            Map<Object, DynamicObject> managerMap =
                    BusinessDataServiceHelper.loadFromCache(ENTITY_KM_MANAGER, null);
            Collection<DynamicObject> managers = managerMap.values();
            Map<Long, Integer> kmAssistantCountMap = getAssistantCount(new ArrayList<Object>(managerMap.keySet()));
            for (DynamicObject manager : managers) {
                String kmEntityId = manager.getString("kmentityid");
                String qaEntityId = manager.getString("kmqaentityid");
                List<Long> knlIds = getKnlIds(kmEntityId);
                List<Long> qaIds = getKnlIds(qaEntityId);
                // knlcount adds the rows of both linked entities; for example, 12 knowledge rows
                // and 3 QA rows give 15, and a missing QA entity adds 0.
                manager.set("knlcount", knlIds.size() + qaIds.size());
                long kmId = manager.getLong("id");
                // Managers with no entry in the reference result get an assistant count of 0; the
                // map is keyed by Long, matching manager.getLong("id").
                manager.set("assistantcount", kmAssistantCountMap.getOrDefault(kmId, 0));
            }
            SaveServiceHelper.save(managers.toArray(new DynamicObject[0]));
            IFormView view = SessionManager.getCurrent().getView(pageId);
            ((ListView)view).refresh();
            // After the list view refreshes, its queued actions are sent through the root view and
            // pushed as JSON to the root page so the client shows the new counts.
            String rootPageId = view.getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
            rootView.sendFormAction(view);
            PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageId,
                    JSON.toJSONString(rootView.getActionResult()));
            PushServiceHelper.push(message);
        });
    }

    /**
     * 获取知识库下的知识Id
     *
     * @param entityId
     *            知识库id
     * @return
     */
    private List<Long> getKnlIds(String entityId) {
        MainEntityType kmEntityType;
        try {
            kmEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new ArrayList<>(0);
        }
        if (null == kmEntityType) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection knlDatas =
                QueryServiceHelper.query(kmEntityType.getName(), "id", null);
        if (null == knlDatas || knlDatas.isEmpty()) {
            return new ArrayList<>(0);
        }
        return knlDatas.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取知识库被引用智能体个数
     *
     * @param kmIds
     * @return
     */
    private Map<Long, Integer> getAssistantCount(List<Object> kmIds) {
        // With no managers, the remote service is not called at all.
        if (kmIds.isEmpty()) {
            return new HashMap<>(0);
        }
        JSONObject param = new JSONObject();
        param.put("formId", ENTITY_KM_MANAGER);
        param.put("dataIds", kmIds);
        String result = "";
        try {
            result = (String)DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiRefrenceService", "queryRefrenceDetailDatas", new Object[] {JSON.toJSONString(param)});
        } catch (Exception e) {
            // A failed call yields an empty map, so every manager's assistant count becomes 0 on
            // this run.
            log.error("Failed to query reference details: {}", e.getMessage());
            return new HashMap<Long, Integer>(0);
        }
        // An empty result string parses to null here, which counts as no references.
        JSONObject resultJson = JSON.parseObject(result);
        JSONObject dataJson = resultJson == null ? null : resultJson.getJSONObject("data");
        if (null == dataJson || dataJson.isEmpty()) {
            return new HashMap<Long, Integer>(0);
        }
        Map<Long, Integer> kmAssistantCountMap = new HashMap<Long, Integer>(dataJson.size());
        for (Map.Entry<String, Object> data : dataJson.entrySet()) {
            String kmId = data.getKey();
            JSONArray referenceAssistantInfos = (JSONArray)data.getValue();
            // String keys are parsed to Long so the lookup in updateKnlAndAgentCount matches the
            // manager's long id.
            kmAssistantCountMap.put(Long.parseLong(kmId), referenceAssistantInfos.size());
        }
        return kmAssistantCountMap;
    }

    /**
     * 校验权限
     *
     * @param permItem
     * @param permName
     * @return
     */
    private boolean validatePerm(String permItem, String permName) {
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                getView().getFormShowParameter().getAppId(), ENTITY_KM_MANAGER, permItem);
        if (!hasPerm) {
            String msg = ResManager.loadKDString("无“知识库管理”的“%s”权限，请联系管理员。", "KMManageListPlugin_9", SYSTEM);
            this.getView().showErrorNotification(String.format(msg, permName));
            return false;
        }
        return true;
    }
}
