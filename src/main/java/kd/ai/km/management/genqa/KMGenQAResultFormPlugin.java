/*
 * Previews generated question/answer pairs, which are read as JSON from a distributed cache keyed
 * by the parent page id, and lets the user select pairs, save them, generate more, or return to
 * configuration. On creation the cached map fills two entries: a knowledge-base list (knlentry)
 * and a pair list (entryentity). The pair list is filtered to whichever knowledge-base row is
 * current. Ticking pairs (selectstatus) recounts the current base's qacount. Saving, reconfiguring
 * and reloading after a background job all go through the parent view, and closing the form
 * removes the cache entry.
 */
package kd.ai.km.management.genqa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.management.genqa.model.KMGenQAConfig;
import kd.ai.km.service.KMDataService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成问答 - 预览并保存
 */
public class KMGenQAResultFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 应用类型
     */
    private static final String SYSTEM = "ai-km";
    /**
     * 生成QA任务回调标识
     */
    private static final String CALLBACK_TASK_GEN_QA = "taskGenQA";
    /**
     * 生成问答结果缓存
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("GenQACache",
                    new DistributeCacheHAPolicy(true, true));

    /**
     * 知识库列表面板标识
     */
    private static final String FLEX_KNL_AP = "knlap";

    /**
     * 参数-知识库实体
     */
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";

    /**
     * Used only to record a lastConfigs value that fails to parse while the success form is being
     * built.
     */
    private static final Log log = LogFactory.getLog(KMGenQAResultFormPlugin.class);

    /**
     * Row clicks on the knowledge-base grid go to entryRowClick, and the three button keys go to
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid knlEntry = getControl("knlentry");
        knlEntry.addRowClickListener(this);
        addClickListeners("btnok", "continue_genqa", "btnreset");
    }

    /**
     * Passing an empty id makes loadQAResult filter to the first knowledge-base row. qacount,
     * already set from list sizes in loadKnlList, is then recounted from the pair entry, counting
     * every pair whether or not it is ticked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载问答对结果
        loadQAResult("");
        DynamicObjectCollection qaEntry = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection knlEntry = this.getModel().getEntryEntity("knlentry");
        for (int i = 0; i < knlEntry.size(); i++) {
            Object knlId = this.getModel().getValue("knlid", i);
            // Matching compares each pair's associateknlid string with the row's knlid. For a
            // cache of {"101":[p1,p2],"102":[p3]}, row 101 gets 2 and row 102 gets 1.
            this.getModel().setValue("qacount", qaEntry.stream().filter(k -> k.getString("associateknlid")
                    .equals(knlId)).count(), i);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object fileCount = fsp.getCustomParam("fileCount");
        // The custom parameter must hold an Integer for this cast. With a single file there is
        // only one knowledge base, so its list panel is hidden.
        if (null != fileCount && 1 == (int) fileCount) {
            this.getView().setVisible(false, FLEX_KNL_AP);
        }
        EntryGrid knlEntry = getControl("knlentry");
        // Selecting row 0 gives knlentry a current row, which propertyChanged and the
        // continue-generation path read.
        knlEntry.selectRows(0);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        // Only the knowledge-base grid drives filtering; knlid must be non-null here because
        // toString is called on it.
        if ("knlentry".equals(key)) {
            int rowIndex = evt.getRow();
            Object knlId = this.getModel().getValue("knlid", rowIndex);
            filterQAList(knlId.toString());
        }
    }

    /**
     * 数据发生变化时触发(监听问答对选择状态变化)
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Only selectstatus changes trigger a recount, and it targets the knowledge-base row that
        // is current in knlentry. When there is no current row (-1), nothing is updated.
        if ("selectstatus".equals(propName)) {
            int currentKnlIndex = this.getModel().getEntryCurrentRowIndex("knlentry");
            if (currentKnlIndex != -1) {
                DynamicObject currentKnl = this.getModel().getEntryRowEntity("knlentry", currentKnlIndex);
                String knlId = currentKnl.getString("knlid");
                updateQACount(knlId, currentKnlIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            saveQAKnl();
        } else if ("continue_genqa".equals(key)) {
            dispatchContinueGenQATask();
        } else if ("btnreset".equals(key)) {
            reopenConfigForm();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes the cached generation result stored under the parent page id whenever this form
        // closes, whichever button closed it.
        cache.remove(this.getView().getFormShowParameter().getParentPageId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Runs when the continue-generation job form closes. Both entries are rebuilt from the
        // cache, and the row index that was current is restored, falling back to 0 when none was
        // (-1).
        if (CALLBACK_TASK_GEN_QA.equals(actionId)) {
            // 重新生成，刷新
            int knlEntryRow = this.getModel().getEntryCurrentRowIndex("knlentry");
            knlEntryRow = Math.max(knlEntryRow, 0);
            loadQAResult(this.getModel().getValue("knlid", knlEntryRow).toString());
            EntryGrid knlEntry = getControl("knlentry");
            knlEntry.selectRows(knlEntryRow);
        }
    }

    /**
     * 加载问答对结果
     *
     * @param knlId
     */
    private void loadQAResult(String knlId) {
        // Fails with a business error when the cache holds nothing under the parent page id.
        // Otherwise the JSON is parsed as a map of knowledge-base id to lists of {groupId,
        // question, answer}, both entries are rebuilt, and the pair list is filtered to the given
        // id.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String parentPageId = fsp.getParentPageId();
        String resultStr = (String) cache.get(parentPageId);
        if (StringUtils.isBlank(resultStr)) {
            throw new KDBizException(ResManager.loadKDString("未获取到生成的问答对，请重试。",
                    "KMGenQAResultFormPlugin_0", SYSTEM, new Object[0]));
        }
        // 生成内容格式(knlId: [{groupId: 0, question: "xx", answer: "xx"}, {groupId: 0, question: "xx", answer: "xx"}])
        Map<Object, List<Map<String, Object>>> qaMap = SerializationUtils.fromJsonString(resultStr, Map.class);
        // 加载知识库列表
        loadKnlList((String) fsp.getCustomParam("kmEntityNumber"), qaMap);
        // 加载问答列表
        loadAllQAList(qaMap);
        // 过滤问答列表
        if (StringUtils.isNotBlank(knlId)) {
            filterQAList(knlId);
        } else {
            // Row 0 exists here because loadKnlList throws rather than leave knlentry empty.
            DynamicObject firstRow = this.getModel().getEntryRowEntity("knlentry", 0);
            filterQAList(firstRow.getString("knlid"));
        }
    }

    /**
     * 构建知识库列表
     *
     * @param kmEntityNumber
     * @param qaMap
     */
    private void loadKnlList(String kmEntityNumber, Map<Object, List<Map<String, Object>>> qaMap) {
        // An empty map is rejected before the old rows are cleared, so the previous list stays on
        // error.
        if (qaMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未获取到生成的问答对，请重试。",
                    "KMGenQAResultFormPlugin_0", SYSTEM, new Object[0]));
        }
        this.getModel().deleteEntryData("knlentry");
        // 获取知识库名称
        List<Long> knlIds = qaMap.keySet().stream().map(k -> Long.parseLong(k.toString())).collect(Collectors.toList());
        // Only ids found in the caller's knowledge entity get a row. A cached id with no matching
        // record is dropped from the list, though its pairs are still loaded by loadAllQAList.
        DynamicObjectCollection knlDatas = QueryServiceHelper.query(kmEntityNumber, "id,name", new QFilter[]{new QFilter("id", "in", knlIds)});
        if (null == knlDatas || knlDatas.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未获取到生成的问答对，请重试。",
                    "KMGenQAResultFormPlugin_0", SYSTEM, new Object[0]));
        }
        // Rows are later created in this map's iteration order, not the query's order.
        Map<String, String> knlIdNameMap = knlDatas.stream().collect(Collectors.toMap(k -> k.getString("id"), k -> k.getString("name")));

        for (Map.Entry<String, String> entry : knlIdNameMap.entrySet()) {
            String knlId = entry.getKey();
            String knlName = entry.getValue();
            // Lookup works with a string key because JSON object keys parse as strings. A missing
            // or empty list gives a count of 0.
            List<Map<String, Object>> qas = qaMap.get(knlId);
            int qaCount = (null == qas || qas.isEmpty()) ? 0 : qas.size();
            int rowIndex = this.getModel().createNewEntryRow("knlentry");
            this.getModel().setValue("knlname", knlName, rowIndex);
            this.getModel().setValue("knlid", knlId, rowIndex);
            this.getModel().setValue("qacount", qaCount, rowIndex);
        }
        this.getView().updateView("knlentry");
    }

    /**
     * 加载全部问答列表
     *
     * @param qaMap
     */
    private void loadAllQAList(Map<Object, List<Map<String, Object>>> qaMap) {
        // Clears the pair entry, then creates one row per cached pair, tagged with its
        // knowledge-base key. For {"101":[p1,p2],"102":[p3]}, three rows result: two tagged 101
        // and one tagged 102.
        this.getModel().deleteEntryData("entryentity");
        for (Map.Entry<Object, List<Map<String, Object>>> entry : qaMap.entrySet()) {
            Object knlId = entry.getKey();
            List<Map<String, Object>> qaList = entry.getValue();
            for (Map<String, Object> qaInfo : qaList) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("associateknlid", knlId, rowIndex);
                this.getModel().setValue("groupid", qaInfo.get("groupId"), rowIndex);
                this.getModel().setValue("question", qaInfo.get("question"), rowIndex);
                this.getModel().setValue("answer", qaInfo.get("answer"), rowIndex);
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 过滤问答对
     *
     * @param knlId
     */
    private void filterQAList(String knlId) {
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>(1);
        // A blank id applies an empty filter list, which shows every pair.
        if (StringUtils.isBlank(knlId)) {
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry("entryentity", entryQueryParam);
            this.getView().updateView("entryentity");
            return;
        }
        // Otherwise only rows whose associateknlid equals the id are shown.
        filterItems.add(new EntryFilterItemInfo("associateknlid", knlId, CompareTypeEnum.EQUAL.getId()));
        entryQueryParam.setFilterItems(filterItems);
        this.getModel().filterEntry("entryentity", entryQueryParam);
        this.getView().updateView("entryentity");
    }

    /**
     * 更新问答对数量
     *
     * @param knlId
     * @param rowIndex
     */
    private void updateQACount(String knlId, int rowIndex) {
        // Counts only ticked pairs of the given base. For example, 5 pairs with 2 unticked gives
        // 3. An empty entry sets 0.
        if (StringUtils.isBlank(knlId) || rowIndex < 0) {
            return;
        }
        DynamicObjectCollection qaEntryDatas = this.getModel().getEntryEntity("entryentity");
        if (null == qaEntryDatas || qaEntryDatas.isEmpty()) {
            this.getModel().setValue("qacount", 0, rowIndex);
            return;
        }
        this.getModel().setValue("qacount", qaEntryDatas.stream().filter(k -> null != k.getString("associateknlid")
                && k.getString("associateknlid").equals(knlId) && k.getBoolean("selectstatus")).count(), rowIndex);
    }

    /**
     * 保存问答对知识点
     */
    private void saveQAKnl() {
        // With no pair rows, nothing is saved and the form stays open.
        DynamicObjectCollection qaEntryDatas = this.getModel().getEntryEntity("entryentity");
        if (null == qaEntryDatas || qaEntryDatas.isEmpty()) {
            return;
        }

        Object useOrg = this.getView().getFormShowParameter().getCustomParam("useOrg");
        List<Map<String, Object>> qaKnlList = new ArrayList<>(qaEntryDatas.size());
        // seq counts only the pairs kept. If the second of four ticked rows has a blank question,
        // the three kept pairs get 0, 1 and 2.
        int seq = 0;
        for (DynamicObject qaEntryData : qaEntryDatas) {
            if (!qaEntryData.getBoolean("selectstatus")) {
                continue;
            }
            String knlId = qaEntryData.getString("associateknlid");
            Long groupId = qaEntryData.getLong("groupid");
            String question = qaEntryData.getString("question");
            String answer = qaEntryData.getString("answer");
            // Pairs missing a knowledge-base id, group id or question are skipped silently. A
            // blank answer is still saved.
            if (StringUtils.isBlank(knlId) || StringUtils.isBlank(groupId) || StringUtils.isBlank(question)) {
                continue;
            }
            Map<String, Object> qaInfo = new HashMap<>(6);
            qaInfo.put("Q", question);
            qaInfo.put("A", answer);
            qaInfo.put("groupId", groupId);
            qaInfo.put("associateKnlId", knlId);
            qaInfo.put("seq", seq++);
            qaInfo.put("useOrg", useOrg);
            qaKnlList.add(qaInfo);
        }

        String kmEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("kmEntityNumber");
        // The knowledge entity number is required because the pair records go to that number plus
        // "_qa", for example "km_demo" becomes "km_demo_qa".
        if (StringUtils.isBlank(kmEntityNumber)) {
            throw new KDBizException(ResManager.loadKDString("未获取到知识库信息，请重试。",
                    "KMGenQAResultFormPlugin_1", SYSTEM, new Object[0]));
        }
        String qaEntityNumber = kmEntityNumber + "_qa";
        // 保存问答对
        Map<Integer, String> saveResult = KMDataService.create().batchCreateQAKMObject(qaEntityNumber, qaKnlList);
        IFormView parentView = this.getView().getParentView();
        // 保存异常记录
        if (!saveResult.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, String> entry : saveResult.entrySet()) {
                builder.append(String.format(ResManager.loadKDString("第%1s行保存失败：%2s", "KMGenQAResultFormPlugin_2", SYSTEM, new Object[0]), entry.getKey() + 1, entry.getValue()));
                builder.append("\n");
            }

            parentView.showMessage(ResManager.loadKDString("保存失败。", "KMGenQAResultFormPlugin_3", SYSTEM, new Object[0]),
                    builder.toString(), MessageTypes.Default);
            // The message is queued on the parent view, so sendFormAction pushes the parent's
            // pending actions out with this response.
            this.getView().sendFormAction(parentView);
        } else {
            // 显示保存成功页面
            FormShowParameter fsp = new FormShowParameter();
            // The success form receives the number of pairs submitted and the names of bases with
            // a positive qacount.
            fsp.setFormId("aikm_genqa_success");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("qaCount", qaKnlList.size());
            fsp.setCustomParam("knlNames", getKnlNames());
            Object lastConfigs = this.getView().getFormShowParameter().getCustomParam("lastConfigs");
            // Question types and content mode are added only when lastConfigs parses. A parse
            // failure is logged, and the form opens without them.
            if (StringUtils.isNotBlank(lastConfigs)) {
                try {
                    KMGenQAConfig config = SerializationUtils.fromJsonString(lastConfigs.toString(), KMGenQAConfig.class);
                    fsp.setCustomParam("questionType", getQuestionType(config));
                    fsp.setCustomParam("contentFormat", config.getContentMode());
                } catch (Exception e) {
                    log.error("Config format is incorrect.");
                }
            }
            fsp.setCustomParam("kmEntityNumber", kmEntityNumber);
            // The success form opens on the parent because this form is closed just after.
            parentView.showForm(fsp);
            this.getView().sendFormAction(parentView);
        }
        // Runs on both failure and success, so the preview always closes after a save attempt that
        // got past the early checks.
        this.getView().close();
    }

    /**
     * 继续生成问答对
     */
    private void dispatchContinueGenQATask() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller must pass kmEntityNumber; its metadata supplies the app id and the job's
        // display name.
        Object entityNumber = fsp.getCustomParam("kmEntityNumber");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber.toString());
        String appId = entityType.getAppId();

        // A realtime job runs as the current user in the current language. A fresh id is generated
        // on every dispatch, while the job number is fixed per entity.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(entityType.getDisplayName().getLocaleValue());
        jobInfo.setNumber(entityNumber + "_genQAJob");
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.km.management.genqa.BatchGenQATask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(4);
        IFormView parentView = this.getView().getParentView();
        String pageId = parentView.getPageId();
        // The parent view's page id is passed so that the job has a page to associate its results
        // with.
        params.put("pageId", pageId);
        params.put("entityNumber", entityNumber);
        params.put("prompt", fsp.getCustomParam("prompt"));
        // 获取当前选中的知识库行(只选择了一行)
        int knlEntryRowIndex = this.getModel().getEntryCurrentRowIndex("knlentry");
        knlEntryRowIndex = Math.max(knlEntryRowIndex, 0);
        Long knlId = Long.valueOf(this.getModel().getValue("knlid", knlEntryRowIndex).toString());
        params.put("ids", Collections.singletonList(knlId));
        params.put("securityPrompt", fsp.getCustomParam("securityPrompt"));
        // Marks the run as a continuation, as opposed to a first generation.
        params.put("isContinueGen", "1");
        params.put("genCount", fsp.getCustomParam("genCount"));
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_TASK_GEN_QA);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("正在生成", "KMGenQAResultFormPlugin_4", SYSTEM, new Object[0]));
        // The progress form cannot be sent to the background but can be stopped. Its close fires
        // closedCallBack with taskGenQA, which reloads the results.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.ai.km.management.genqa.BatchGenQATaskClick");
        JobForm.dispatch(jobFormInfo, this.getView());
    }


    /**
     * 获取知识库名称
     *
     * @return
     */
    private List<String> getKnlNames() {
        // Collects names of bases whose qacount is above zero. After any tick change, that count
        // reflects only ticked pairs.
        List<String> knlNames = new ArrayList<>();
        DynamicObjectCollection knlEntry = this.getModel().getEntryEntity("knlentry");
        for (DynamicObject knlInfo : knlEntry) {
            int qaCount = knlInfo.getInt("qacount");
            if (qaCount > 0) {
                knlNames.add(knlInfo.getString("knlname"));
            }
        }
        return knlNames;
    }

    /**
     * 重新打开配置页面
     */
    private void reopenConfigForm() {
        // Two things are needed to reopen: the lastConfigs custom parameter, and the configuration
        // parameters kept in the parent's page cache under "genQAConfigParams_" plus its page id.
        // If either is missing, a tip is shown and this form stays open.
        Object lastConfigs = this.getView().getFormShowParameter().getCustomParam("lastConfigs");
        if (StringUtils.isBlank(lastConfigs)) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到配置信息，请重新打开生成配置页面。",
                    "KMGenQAResultFormPlugin_5", SYSTEM, new Object[0]));
            return;
        }

        IFormView parentView = this.getView().getParentView();
        String parentPageId = parentView.getPageId();
        String configParamStr = parentView.getPageCache().get("genQAConfigParams_" + parentPageId);
        if (StringUtils.isBlank(configParamStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到配置信息，请重新打开生成配置页面。",
                    "KMGenQAResultFormPlugin_5", SYSTEM, new Object[0]));
            return;
        }

        Map<String, Object> configParams = SerializationUtils.fromJsonString(configParamStr, Map.class);
        FormShowParameter fsp = new FormShowParameter();
        // The saved parameters are copied first, so lastConfigs set afterwards overrides any
        // same-named key among them.
        fsp.getCustomParams().putAll(configParams);
        fsp.setCustomParam("lastConfigs", lastConfigs);
        fsp.setFormId("aikm_genqa_config");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The configuration form opens modally on the parent, the parent's actions are flushed,
        // and this preview closes.
        parentView.showForm(fsp);
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 获取问题类型名称组合
     *
     * @param config
     * @return
     */
    private String getQuestionType(KMGenQAConfig config) {
        // Joins the enabled types in a fixed order. Conceptual plus contextual gives
        // "conceptual,contextual", and none gives an empty string.
        List<String> result = new ArrayList<>(3);
        if (config.isConceptual()) {
            result.add("conceptual");
        }
        if (config.isProcedural()) {
            result.add("procedural");
        }
        if (config.isContextual()) {
            result.add("contextual");
        }
        return String.join(",", result);
    }
}
