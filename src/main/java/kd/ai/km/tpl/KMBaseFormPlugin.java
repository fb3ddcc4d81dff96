/*
 * Drives the knowledge record form. A list control in the form shows the question-answer rows
 * whose associateknl points at the current record, and the toolbar, add button, hyperlinks and
 * search box all act on that list. registerListener wires the controls to the handler methods, and
 * initialize and search both filter the list by the current record's id. The add, open and
 * generate actions open child forms whose close callbacks come back through closedCallBack by
 * action ID. useOrg is shared through the page cache: afterBindData copies it from the parent
 * view, and the add and generate paths forward it to the forms they open.
 */
package kd.ai.km.tpl;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.utils.EntityUtils;
import kd.ai.km.utils.KMJobTaskUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.km.KMType;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 知识表单插件
 * 处理关联问答列表、生成问答及分段页签切换
 *
 */
public class KMBaseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SearchEnterListener, UploadListener, TabSelectListener {

    /**
     * 模块标识
     */
    private static final String SYSTEM = "ai-km";

    /**
     * 字段ID：创建组织
     */
    private static final String FIELD_CREATEORG = "org";

    /**
     * Key of the group field; click also sends it as a custom param whose name and value are both
     * this string.
     */
    private static final String FIELD_GROUP = "group";

    /**
     * Page cache key and custom param name under which the using organization's ID is passed
     * between forms.
     */
    private static final String PARAM_USEORG = "useOrg";

    private static final String PARAM_GROUP_ID = "groupId";

    /**
     * 关联问答列表控件标识
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Toolbar item that opens the batch question-answer generation dialog; afterCreateNewData
     * hides the control with this same key on new records.
     */
    private static final String GEN_QA = "genqa";

    /**
     * Close callback action ID after which the list is reloaded, but only if the closed form
     * returned data.
     */
    private static final String GEN_QA_CALLBACK = "genQACallBack";

    /**
     * Close callback action ID for a generation job result, whose return data carries success,
     * errorInfos, prompt, lastConfigs and genCount.
     */
    private static final String CALLBACK_TASK_GEN_QA = "taskGenQA";

    private static final String USEORG = "useOrg";

    /**
     * Close callback action ID after which the whole form is reloaded through the refresh
     * operation.
     */
    private static final String CALLBACK_TASK_GEN_INDEX = "CALLBACK_TASK_GENINDEX";

    /**
     * 文件类型下拉项
     */
    private static final Map<String, ComboItem> comboItemMap = new HashMap<>(6);

    static {
        // 自动匹配
        comboItemMap.put("auto", new ComboItem(new LocaleString(ResManager.loadKDString("自动匹配", "KMTemplateFormPlugin_10", SYSTEM)), "auto"));
        // 通用文件
        comboItemMap.put("common", new ComboItem(new LocaleString(ResManager.loadKDString("通用文件", "KMTemplateFormPlugin_11", SYSTEM)), KMType.common.getName()));
        // 表格文件
        comboItemMap.put("excel", new ComboItem(new LocaleString(ResManager.loadKDString("表格文件", "KMTemplateFormPlugin_12", SYSTEM)), KMType.excel.getName()));
        // JAVA代码
        comboItemMap.put("java", new ComboItem(new LocaleString(ResManager.loadKDString("JAVA代码", "KMTemplateFormPlugin_14", SYSTEM)), KMType.java.getName()));
        // KingScript代码
        comboItemMap.put("kingscript", new ComboItem(new LocaleString(ResManager.loadKDString("KingScript代码", "KMTemplateFormPlugin_15", SYSTEM)), KMType.kingscript.getName()));

    }

    /**
     * 初始化
     */
    public void initialize() {
        BillList billList = this.getControl(BILLLISTAP);
        // The lambda reads the id from the model each time the list asks for its filter, so it
        // uses the id current at query time rather than at registration.
        billList.addSetFilterListener((SetFilterEvent setFilterEvent) -> setFilterEvent.addCustomQFilter(new QFilter("associateknl.id", "=", this.getModel().getValue("id"))));

    }

    /**
     * 注册监听器
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        // Routes events to this plugin: tbmain items go to beforeItemClick and itemClick, the
        // addqa button to click, list links to hyperLinkClick, the searchqa box to search and
        // tabap1 to tabSelected.
        this.addItemClickListeners(new String[] { "tbmain" });
        this.addClickListeners(new String[] { "addqa" });
        BillList billList = this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);

        Search search = this.getView().getControl("searchqa");
        search.addEnterListener(this);

        Tab tabap = this.getControl("tabap1");
        tabap.addTabSelectListener(this);
    }

    /**
     * 新建时隐藏生成问答按钮，并设置分组的默认值
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A record that was not loaded from the database is new, so the genqa button is hidden;
        // for loaded records its visibility is left unchanged.
        boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!isFromDb) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "genqa" });
        }
        /* 获取通用子表单插件的传入参数 字段：groupId
         */
        String groupId = (String) this.getView().getFormShowParameter().getCustomParam("groupId");
        // A caller may preset the group through the groupId custom param; a blank or missing value
        // leaves the group field untouched.
        if (StringUtils.isNotBlank(groupId)) {
            this.getModel().setValue("group", groupId);
        }
    }

    /**
     * Copies the parent view's useOrg page cache entry into this page's cache, so later handlers
     * can read it from their own page. If there is no parent or the value is blank, nothing is
     * written.
     */
    public void afterBindData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 取父窗口的useOrg参数
            String useOrgId = parentView.getPageCache().get("useOrg");
            if (StringUtils.isNotBlank(useOrgId)) {
                this.getView().getPageCache().put("useOrg", useOrgId);
            }
        }
    }

    /**
     * 获取提交事件值
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Adds variables to the operation option so the operation's plugins can read values that
        // come from this form.
        AbstractOperate operate = (AbstractOperate) args.getSource();

        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "delete":
                // 获取表单编码
                String formId = this.getView().getFormShowParameter().getFormId();
                // 关联问答实体编码
                String bindEntityId = EntityUtils.getBilllistBindEntityId(formId, BILLLISTAP);
                // 将关联问答实体编码传给操作插件
                operate.getOption().setVariableValue("bindentityid", bindEntityId);
                break;
            case "save":
            case "submit":
                operate.getOption().setVariableValue("pageid", this.getView().getPageId());
                operate.getOption().setVariableValue("pluginname", this.getPluginName());
                break;
            case "regenindex":
                EntryGrid segmentEntity = this.getControl("segmententity");
                int[] selectedRows = segmentEntity.getSelectRows();
                // segmentseq is set only when exactly one segment row is selected; with none or
                // several, the operation gets no segmentseq variable. The value is the grid's row
                // index as a string, so row index 4 becomes "4".
                if (selectedRows.length == 1) {
                    operate.getOption().setVariableValue("segmentseq", String.valueOf(selectedRows[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理工具栏处理
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick, and cancelling here when validatePerm fails stops the generation
        // dialog from opening. The permission item is checked against this form's own entity
        // number; the localized add label is used only in the error text.
        String itemKey = evt.getItemKey();
        //在标准添加按钮前事件里对没有问答库创建权限的用户进行鉴权
        if (GEN_QA.equals(itemKey) && !validatePerm(this.getView().getFormShowParameter().getFormId(), "47156aff000000ac", ResManager.loadKDString("新增", "KMBaseListPlugin_14", SYSTEM))) {
            // 取消操作
            evt.setCancel(true);
        }
    }

    /**
     * 批量生成问答
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (GEN_QA.equals(itemKey)) {
            BillList billList = this.getControl(BILLLISTAP);
            String qaEntityNumber = billList.getEntityId();
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // Generation needs both a bound list entity and a record with a primary key; if either
            // is missing, the click does nothing.
            if (StringUtils.isBlank(qaEntityNumber) || pkValue == null) {
                return;
            }
            // Builds a modal aikm_genqa_config dialog for this single record. knlIds is a
            // one-element list holding the primary key, subject is the localized name when it is
            // set, and groupId is sent only when a group is chosen.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("aikm_genqa_config");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (name != null) {
                parameter.setCustomParam("subject", name.getLocaleValue());
            }
            parameter.setCustomParam("knlIds", Collections.singletonList(pkValue));
            parameter.setCustomParam("entityNumber", this.getView().getFormShowParameter().getFormId());
            parameter.setCustomParam("qaEntityNumber", qaEntityNumber);
            parameter.setCustomParam("callBackPlugin", this.getPluginName());
            // canBackground is passed as the string "false", not as a boolean.
            parameter.setCustomParam("canBackground", "false");
            DynamicObject group = (DynamicObject) this.getModel().getValue("group");
            if (group != null) {
                parameter.setCustomParam("groupId", group.getPkValue());
            }
            parameter.setCustomParam("pkValue", pkValue);
            parameter.setCustomParam(PARAM_USEORG, this.getView().getPageCache().get(PARAM_USEORG));
            // Stores a JSON copy of all custom params in the page cache under genQAConfigParams_
            // plus the page ID, so each page keeps its own entry. This must run after every
            // setCustomParam call for the copy to be complete.
            this.getPageCache().put("genQAConfigParams_" + this.getView().getPageId(), SerializationUtils.toJsonString(parameter.getCustomParams()));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 点击添加问答
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        if (button != null && "addqa".equals(button.getKey())) {
            BillList billList = this.getControl(BILLLISTAP);
            String entityNumber = billList.getEntityId();
            if (StringUtils.isNotBlank(entityNumber)) {
                Object group = this.getModel().getValue("group");
                // A group must be chosen before a question-answer pair can be added; without one
                // the user sees a tip and no form opens.
                if (group == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写分组。", "KMBaseFormPlugin_0", SYSTEM));
                    return;
                }
                // Opens a new record of the list's entity in a page drawer 30% wide with no
                // placeholder; closing it fires refresh_billlistap so the list is reloaded.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                StyleCss css = new StyleCss();
                css.setWidth("30%");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.getOpenStyle().setPlaceholder(false);
                // The custom param group carries the literal string group as its value, not the
                // current group ID.
                showParameter.setCustomParam(FIELD_GROUP, FIELD_GROUP);
                // useOrg is forwarded only when this page's cache holds a non-blank value.
                String useOrgId = this.getView().getPageCache().get("useOrg");
                if (StringUtils.isNotBlank(useOrgId)) {
                    showParameter.setCustomParam("useOrg", useOrgId);
                }
                showParameter.setFormId(entityNumber);
                showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_billlistap"));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 点击问题链接，打开问答详情
     *
     * @param evt 事件参数
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only list hyperlinks are handled; a click with no current row, no primary key or no list
        // entity opens nothing.
        if (evt instanceof BillListHyperLinkClickEvent) {
            ListSelectedRow selectedRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
            if (selectedRow == null) {
                return;
            }
            Object fid = selectedRow.getPrimaryKeyValue();
            String entityNumber = ((BillList) evt.getSource()).getEntityId();
            if (fid != null && StringUtils.isNotBlank(entityNumber)) {
                // Opens the clicked record by its primary key in the same 30% drawer as the add
                // button. lock_associateknl set to true is handed to the opened form, and closing
                // it triggers the same list refresh.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
                StyleCss css = new StyleCss();
                css.setWidth("30%");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.getOpenStyle().setPlaceholder(false);
                showParameter.setFormId(entityNumber);
                showParameter.setPkId(fid);
                showParameter.setCustomParam("lock_associateknl", true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_billlistap"));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 模糊查询问答
     *
     * @param evt 事件参数
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search searchControl = (Search) evt.getSource();
        String key = searchControl.getKey();
        String txt = evt.getText();
        // 知识问答实体中输入文本查询问答数据
        if ("searchqa".equals(key)) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            FilterParameter fp = new FilterParameter();
            // The association filter is always rebuilt, so a search never shows pairs from other
            // records. Non-blank text adds a match on question or answer: text abc gives
            // associateknl.id = id AND (question like %abc% OR answer like %abc%). Blank text
            // therefore resets the list to every pair of this record.
            QFilter qFilter = new QFilter("associateknl.id", "=", this.getModel().getValue("id"));
            if (StringUtils.isNotBlank(txt)) {
                qFilter = qFilter.and(new QFilter("question", "like", "%" + txt + "%").or(new QFilter("answer", "like", "%" + txt + "%")));
            }
            fp.setFilter(qFilter);
            // The filter is set as the list's client query filter and applied by refresh; the
            // selection is then cleared so no earlier selection carries over to the filtered rows.
            billList.setClientQueryFilterParameter(fp);
            billList.refresh();
            // 清空选中的行
            billList.clearSelection();
        }
    }

    /**
     * 子表单窗口关闭回调
     * 弹出界面生成问答对成功，前端界面显示新增的问答对
     *
     * @param evt 事件参数
     */

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Dispatches on the close callback action ID; IDs not listed here are ignored.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "refresh_billlistap":
                // Reloads the list control after a drawer opened by click or hyperLinkClick
                // closes.
                this.getView().updateView(BILLLISTAP);
                break;
            case GEN_QA_CALLBACK:
                // Refreshes only when the closed form returned data; null return data leaves the
                // list as it is.
                if (evt.getReturnData() != null) {
                    BillList billList = this.getView().getControl(BILLLISTAP);
                    billList.refresh();
                }
                break;
            case CALLBACK_TASK_GEN_QA:
                if (evt.getReturnData() != null) {
                    // 生成任务执行后的返回结果，返回是否成功或错误信息
                    Object returnData = evt.getReturnData();
                    // Both values are read by key from the returned job data. Any success value
                    // other than the string true, including a missing one, counts as failure.
                    String success = KMJobTaskUtils.getJobTaskParam(returnData, "success");
                    String errorInfos = KMJobTaskUtils.getJobTaskParam(returnData, "errorInfos");
                    if (!"true".equals(success)) {
                        if (StringUtils.isBlank(errorInfos)) {
                            this.getView().showTipNotification(ResManager.loadKDString("生成失败，请重试。", "KMBaseListPlugin_16", SYSTEM));
                        } else {
                            // errorInfos is parsed as a JSON array of messages, and only the first
                            // one is shown after the failure title.
                            List<String> errorInfoList = SerializationUtils.fromJsonString(errorInfos, List.class);
                            String title = ResManager.loadKDString("生成失败：", "KMBaseFormPlugin_1", SYSTEM);
                            this.getView().showTipNotification(title + errorInfoList.get(0));
                        }
                        // Returning here keeps the result dialog from opening after a failure.
                        return;
                    }

                    // On success, opens the modal aikm_genqa_result form with this page's ID and a
                    // file count of 1, since itemClick sends a single record. It also passes this
                    // form's entity number, useOrg, and the prompt, lastConfigs and genCount read
                    // from the job result.
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("aikm_genqa_result");
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    // 前端界面
                    fsp.setCustomParam("pageId", this.getView().getPageId());
                    // 文件数量
                    fsp.setCustomParam("fileCount", 1);
                    // 知识问答实体编码
                    fsp.setCustomParam("kmEntityNumber", this.getView().getFormShowParameter().getFormId());
                    fsp.setCustomParam(PARAM_USEORG, this.getView().getPageCache().get(PARAM_USEORG));
                    // 提示语
                    fsp.setCustomParam("prompt", KMJobTaskUtils.getJobTaskParam(evt.getReturnData(), "prompt"));
                    // 配置
                    fsp.setCustomParam("lastConfigs", KMJobTaskUtils.getJobTaskParam(evt.getReturnData(), "lastConfigs"));
                    // 生成个数
                    fsp.setCustomParam("genCount", KMJobTaskUtils.getJobTaskParam(evt.getReturnData(), "genCount"));
                    // 弹出问答结果界面
                    this.getView().showForm(fsp);
                }
                break;
            case CALLBACK_TASK_GEN_INDEX:
                // 刷新当前页面
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 校验问答库权限
     *
     * @param entityNumber 知识问答实体表单ID
     */
    private boolean validatePerm(String entityNumber, String permItem, String permName) {
        // Checks the current user's permission item on the given entity within this form's app;
        // with permission it returns true at once.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), entityNumber, permItem);
        if (!hasPerm) {
            String msg = ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "KMBaseListPlugin_13", SYSTEM);
            // On a failed check, the entity number is mapped to its metadata ID and looked up in
            // aikm_knl_manager by kmentityid or kmqaentityid, to name the knowledge base in the
            // message.
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            // When no metadata ID or manager row is found, the method returns true, so no error is
            // shown and the caller does not cancel.
            if (StringUtils.isBlank(entityId)) {
                return true;
            }
            QFilter filter = new QFilter("kmentityid", "=", entityId);
            filter.or("kmqaentityid", "=", entityId);
            DynamicObject manager = QueryServiceHelper.queryOne("aikm_knl_manager", "name", new QFilter[] { filter });
            if (null == manager) {
                return true;
            }
            // Fills the message with the manager's name and the permission label, shows it as an
            // error, and returns false so the caller cancels.
            this.getView().showErrorNotification(String.format(msg, manager.getString("name"), permName));
            return false;
        }
        return true;
    }


    /**
     * Shows panel flexpanelap3 on the segment detail tab and hides it on the segment index tab;
     * any other tab leaves its visibility as it was.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("segmentdetailtab".equals(tabKey)) {
            this.getView().setVisible(true, new String[] { "flexpanelap3" });
        } else if ("segmentindextab".equals(tabKey)) {
            this.getView().setVisible(false, new String[] { "flexpanelap3" });
        }
    }


}
