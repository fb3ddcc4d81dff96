/*
 * Builds a question–answer generation prompt from the form's option fields and fills the QA entry
 * grid with the model's reply, then saves the grid as knowledge records. The generate button
 * either calls the LLM inline for one article or, when knowledge ids are passed in, dispatches a
 * realtime background job. Every path reads the prompt through buildPrompt, which keeps it in the
 * page cache. Editing a prompt field clears that cache, and the advanced-link editor replaces it
 * with edited text. The job's close callback reads results from a distributed cache keyed by this
 * page's id. Prompt templates are looked up first in the enabled skill corpus and then in
 * classpath resources under this package.
 */
package kd.ai.km.management.genqa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.ai.km.service.KMDataService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KMGenQAFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(KMGenQAFormPlugin.class);
    /**
     * Distributed cache shared across nodes; taskClosedCallBack reads batch QA results here under
     * this form's page id, which dispatchTask puts into the job parameters, and removes the entry
     * once read.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("GenQACache",
            new DistributeCacheHAPolicy(true, true));
    private static final String SYSTEM_TYPE = "ai-km";
    private static final String CHK_SCENE_TYPE = "chkscenetype";
    private static final String CUSTOM_SCENE = "customscene";
    private static final String CHK_TARGET_GROUP = "chktargetgroup";
    private static final String CUSTOM_TARGET = "customtarget";
    private static final String TEXTAREA_FIELD = "textareafield";
    private static final String CHK_QTYPE = "chkqtype";
    private static final String CUSTOM_QTYPE = "customqtype";
    private static final String CHK_QDEPTH = "chkqdepth";
    private static final String RADIO_FORMAT = "radioformat";
    private static final String CUSTOM_FORMAT = "customformat";
    private static final String COUNT = "count";
    /**
     * Fields whose change invalidates the cached prompt in propertyChanged; closedCallBack also
     * enables or disables all of them together after the prompt editor returns.
     */
    private static final String[] ALL_PROMPT_KEYS = new String[]{CHK_SCENE_TYPE, CUSTOM_SCENE, CHK_TARGET_GROUP, CUSTOM_TARGET,
            TEXTAREA_FIELD, CHK_QTYPE, CHK_QDEPTH, CUSTOM_QTYPE, RADIO_FORMAT, CUSTOM_FORMAT, COUNT};
    /**
     * A selection value containing this substring makes getPromptWord read the matching free-text
     * field instead of mapping option keys.
     */
    private static final String CUSTOM = "custom";
    private static final String QA_ENTRY = "qaentry";
    private static final String TXT_Q = "txtq";
    private static final String TXT_A = "txta";
    private static final String TXT_ASS_KNL_ID = "assknlid";
    private static final String TXT_GROUP_ID = "groupid";
    private static final String BTN_PREVIOUS = "btnprevious";
    protected static final String BTN_GEN = "btngen";
    private static final String BTN_ADD = "btnadd";
    private static final String LBL_ADVANCE = "lbladvance";
    private static final String TABAP = "tabap";
    private static final String QA_TABPAGE = "qatabpage";
    private static final String CONFIG_TABPAGE = "configtabpage";
    private static final String COMMA = ",";

    private static final String PROMPT_CALLBACK = "promptcallback";
    /**
     * Page cache key for the current prompt text, either built from the option fields or returned
     * by the modal editor.
     */
    private static final String PROMPT_CACHE = "prompter";
    private static final String QA_ENTITY_NUMBER = "QAEntityNumber";
    private static final String ENTITY_NUMBER = "entityNumber";

    private static final String CALLBACK_TASK_GEN_QA = "taskGenQA";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_GEN, BTN_PREVIOUS, BTN_ADD);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Default focus text; buildConfigPrompt substitutes it for the {{field}} placeholder.
        this.getModel().setValue(TEXTAREA_FIELD, " - 制度背景\n - 责任分配\n - 实施方法");
        // Initial state shows only the generate button; the previous and add buttons appear once
        // results fill the grid.
        this.getView().setVisible(false, BTN_PREVIOUS, BTN_ADD);
    }

    @Override
    public void click(EventObject evt) {
        // Key is lower-cased before matching, and every button constant is lower case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case BTN_GEN:
                FormShowParameter parameter = this.getView().getFormShowParameter();
                String entityNumber  = (String) parameter.getCustomParam(ENTITY_NUMBER);
                // 本地数据模式传入
                String knlIds = (String) parameter.getCustomParam("knlIds");
                // A knlIds parameter means batch mode: no LLM call is made here, and the grid and
                // tabs are updated later by taskClosedCallBack.
                if (knlIds != null) {
                    // knlIds arrives as a JSON array of knowledge ids.
                    List<Object> idList = (List<Object>) SerializationUtils.fromJsonString(knlIds, Object.class);
                    dispatchTask(entityNumber, idList);
                    return;
                }

                // getFinalPrompt appends the subject, output rules and article to the cached or
                // config-built prompt; buildConfigPrompt throws when a required option is blank.
                String prompt = getFinalPrompt(buildPrompt());
                MessageStream stream = LLMService.create().llm(prompt, new HashMap<>(0));
                // fetch returns the whole reply as one string; a blank reply leaves the grid and
                // tabs unchanged.
                String content = stream.fetch();
                if (StringUtils.isBlank(content)){
                    return;
                }
                // Strips Markdown code fences so a reply wrapped as a json code block parses as a
                // plain JSON array.
                content = content.replace("```json", "").replace("```", "");
                List<Map<String, String>> qas;
                try {
                    // Each element is expected to be a map with "question" and "answer"; on a
                    // parse failure the message is shown and the existing rows are kept.
                    qas = SerializationUtils.fromJsonStringToList(content, Map.class);
                }catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }

                // Clearing first makes a regeneration replace the rows instead of appending, and
                // it lets the loop use i as the row index, since the new rows start at 0.
                this.getModel().deleteEntryData(QA_ENTRY);
                int[] rows = this.getModel().batchCreateNewEntryRow(QA_ENTRY, qas.size());
                for (int i = 0; i < rows.length; i++) {
                    this.getModel().setValue(TXT_Q, qas.get(i).get("question"), i);
                    this.getModel().setValue(TXT_A, qas.get(i).get("answer"), i);
                }
                Tab tab = this.getControl(TABAP);
                tab.activeTab(QA_TABPAGE);
                // Results tab state: generate is hidden and previous and add are shown;
                // BTN_PREVIOUS reverses this and taskClosedCallBack repeats it.
                this.getView().setVisible(Boolean.FALSE, BTN_GEN);
                this.getView().setVisible(Boolean.TRUE, BTN_PREVIOUS, BTN_ADD);
                break;
            case BTN_PREVIOUS:
                tab = this.getControl(TABAP);
                tab.activeTab(CONFIG_TABPAGE);
                this.getView().setVisible(Boolean.TRUE, BTN_GEN);
                this.getView().setVisible(Boolean.FALSE, BTN_PREVIOUS, BTN_ADD);
                break;
            case BTN_ADD:
                genQASave();
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (Arrays.asList(ALL_PROMPT_KEYS).contains(propertyName)) {
            // Only the first change in the set is compared; a change to the same value keeps the
            // cached prompt, including any edited text.
            ChangeData changeData = e.getChangeSet()[0];
            if(!Objects.equals(changeData.getOldValue(), changeData.getNewValue())){
                // Without the cached entry, the next buildPrompt rebuilds from the fields, which
                // drops text edited in the modal.
                this.getPageCache().remove(PROMPT_CACHE);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (LBL_ADVANCE.equals(fieldName)) {
            // Passes the current cached prompt to the editor, or builds and caches one when none
            // is cached.
            String prompt = buildPrompt();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, PROMPT_CALLBACK));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("aikm_knl_genqa_detail");
            parameter.setCustomParam("content", prompt);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Null return data means the dialog closed without returning text, so the cache and field
        // states stay as they were.
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        if (PROMPT_CALLBACK.equals(actionId)) {
            String newContent = (String) returnData;
            this.getPageCache().put(PROMPT_CACHE, newContent);
            // Matching text apart from CR, LF and tabs keeps the fields editable. Otherwise they
            // are disabled, so no field change can reach propertyChanged and clear the custom
            // prompt.
            if (compareIgnoreSpecialChars(buildConfigPrompt(), newContent)) {
                this.getView().setEnable(Boolean.TRUE, ALL_PROMPT_KEYS);
            } else {
                this.getView().setEnable(Boolean.FALSE, ALL_PROMPT_KEYS);
            }
        }else if(CALLBACK_TASK_GEN_QA.equals(actionId)){
            taskClosedCallBack(returnData);
        }
    }

    /**
     * Only CR, LF and tab are removed and spaces are kept: "a\r\nb" equals "ab", but "a b" does
     * not.
     */
    private static boolean compareIgnoreSpecialChars(String str1, String str2) {
        Pattern pattern = Pattern.compile("[\r\n\t]");
        String processedStr1 = pattern.matcher(str1).replaceAll("");
        String processedStr2 = pattern.matcher(str2).replaceAll("");
        return processedStr1.equals(processedStr2);
    }

    /**
     * Returns the cached prompt when it is non-blank; otherwise it builds from the fields and
     * caches the result, so the prompt stays fixed until a field change or the editor replaces it.
     */
    private String buildPrompt(){
        String prompt = this.getPageCache().get(PROMPT_CACHE);
        if(StringUtils.isNotBlank(prompt)){
            return prompt;
        }
        prompt = buildConfigPrompt();
        this.getPageCache().put(PROMPT_CACHE, prompt);
        return prompt;
    }

    /**
     * Maps each option field to prompt words and substitutes them into the GenQA.md template.
     * Question depth is the one option not checked for blankness, so it may be substituted as
     * empty.
     */
    private String buildConfigPrompt() {
        String scene = getPromptWord(CHK_SCENE_TYPE, CUSTOM_SCENE, "场景类型");
        String target = getPromptWord(CHK_TARGET_GROUP, CUSTOM_TARGET, "目标用户");
        String qtype = getPromptWord(CHK_QTYPE, CUSTOM_QTYPE, "问题类型");
        String qdepth = getPromptWord(CHK_QDEPTH, null, "问题深度");
        String format = getPromptWord(RADIO_FORMAT, CUSTOM_FORMAT, "内容格式");
        if (StringUtils.isBlank(scene) || StringUtils.isBlank(target) || StringUtils.isBlank(qtype) ||
                StringUtils.isBlank(format)){
            throw new RuntimeException("缺少配置项");
        }
        String field = (String) this.getModel().getValue(TEXTAREA_FIELD);
        // A null count is substituted as the text "null" by String.valueOf.
        BigDecimal count = (BigDecimal) this.getModel().getValue(COUNT);

        // An empty second argument means no prefix is added to the template; a missing template
        // yields "", so the prompt is empty.
        String promptTemplate = getPromptTemplateFromFile("prompt/GenQA.md", "");
        return promptTemplate.replace("{{scene}}", scene)
                .replace("{{target}}", target)
                .replace("{{field}}", field)
                .replace("{{qtype}}", qtype)
                .replace("{{qdepth}}", qdepth)
                .replace("{{format}}", format)
                .replace("{{count}}", String.valueOf(count));
    }

    /**
     * Result layout: the security prompt when non-blank, then the base prompt, a request for QA
     * pairs about the subject, a JSON output rule with the question length limit, and finally the
     * article text.
     */
    private String getFinalPrompt(String prompt) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String subject = (String) parameter.getCustomParam("subject");
        String article = (String) parameter.getCustomParam("article");
        prompt += "\n请根据文章内容，生成关于<<{{subject}}>>的问答对。\n";
        prompt += "# 输出要求:\n严格按照以 `[{\"question\":?,\"answer\":?}]` 的json列表格式输出结果。question的长度不能超过{{chunkSize}}字。\n";
        prompt = prompt.replace("{{subject}}", subject);
        // The length limit is the QA entity's chunk size, for example 200 when the split config
        // reports zero.
        prompt = prompt.replace("{{chunkSize}}", getQAChunkSize()+"");
        prompt += "\n# 文章内容:\n " + article;

        StringBuilder sb = new StringBuilder();
        sb.append(prompt);
        String securityPrompt = getPromptTemplateFromFile("prompt/SecurityPrompt.md", "");
        if (StringUtils.isBlank(securityPrompt)){
            return sb.toString();
        }

        // Inserting at index 0 places the security text before everything else, with no separator
        // added.
        sb.insert(0, securityPrompt);
        return sb.toString();
    }

    /**
     * Zero from the split config counts as unset and becomes 200. genQASave uses the same value to
     * drop over-long questions.
     */
    private int getQAChunkSize(){
        String qaEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(QA_ENTITY_NUMBER);
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(qaEntityNumber);
        return splitConfig.getChunkSize() == 0 ? 200 : splitConfig.getChunkSize();
    }

    /**
     * 获取指定路径下的资源文件
     * @param filePath 资源文件路径
     * @param securityPrompt 安全提示词，非空时放在内容最前面
     * @return 资源文件
     */
    protected String getPromptTemplateFromFile(String filePath, String securityPrompt) {
        // Skill corpus lookup failures are logged and do not stop the classpath fallback below.
        try {
            // 首先从技能仓库中查询指定路径的内容
            QFilter qFilter = new QFilter("path", "=", filePath);
            // Matches a skill whose path or number equals filePath.
            qFilter.or("number", "=", filePath);
            Optional<String> prompt = loadPromptTemplateFromSkillCorpus(qFilter);
            if (prompt.isPresent()){
                // Skill corpus content is returned as is, without the securityPrompt prefix that
                // the classpath branch adds.
                return prompt.get();
            }
        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
            // 继续从本地资源文件获取
        }

        // Resolves relative to this class's package directory, so "prompt/GenQA.md" becomes
        // /kd/ai/km/management/genqa/prompt/GenQA.md.
        try (InputStream stream = KMGenQAFormPlugin.class.getResourceAsStream(
                "/" + KMGenQAFormPlugin.class.getPackage().getName().replace(".", "/") + "/" + filePath)){
            if (stream == null){
                // A missing resource yields "" instead of an exception; callers treat a blank
                // result as absent.
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // 如果有安全提示符，则放在最前面
            if (StringUtils.isNotBlank(securityPrompt)){
                builder.append(securityPrompt);
            }

            // 使用自定义的字节缓冲区
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i;

            while ((i = stream.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, i);
            }
            // 读取完毕后统一解码，避免多字节字符被截断
            builder.append(new String(out.toByteArray(), StandardCharsets.UTF_8));

            return builder.toString();
        }catch (IOException e){
            // Read failures are rethrown unchecked, so the calling click or dispatch fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * 从系统级技能仓库中读取提示词。规则如下：
     * <ol>
     * <li>如果能够读取到则返回技能内容。</li>
     * <li>如果读取不到，则返回Optional.empty()。</li>
     * </ol>
     *
     * @param qFilter 读取技能仓库的过滤条件
     * @return 读取到的结果
     */
    private static Optional<String> loadPromptTemplateFromSkillCorpus(QFilter qFilter) {
        // Restricts the caller's path-or-number filter to enabled skills.
        QFilter enableFilter = new QFilter("enable", "=", true);
        // 查询已启用的技能
        DynamicObject[] skills = BusinessDataServiceHelper.load("bos_skillcorpus",
                "number, name, inputcontent, inputcontent_tag", qFilter.and(enableFilter).toArray());

        if (skills != null && skills.length > 0) {
            // When several enabled skills match, the first loaded row wins, and its
            // inputcontent_tag value is returned rather than inputcontent.
            return Optional.of(skills[0].getString("inputcontent_tag"));
        }

        return Optional.empty();
    }

    /**
     * 派发批量生成QA数据后台任务
     * @param entityNumber 知识实体编号
     * @param idList 待处理的知识id
     */
    private void dispatchTask(String entityNumber, List<Object> idList) {
        // The job runs under the app that owns the knowledge entity, and the job is named after
        // the entity's display name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String appId = entityType.getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        LocaleString localeString = new LocaleString(entityType.getDisplayName().getLocaleValue());
        jobInfo.setName(localeString.toString());
        // The number is derived from the entity number, while each dispatch gets a freshly
        // generated id.
        jobInfo.setNumber(entityNumber + "_genQAJob");
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.km.management.genqa.BatchGenQATask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(4);

        // 缓存QA数据使用
        String pageId = this.getView().getPageId();
        params.put("pageId", pageId);
        // 知识实体编号
        params.put("entityNumber", entityNumber);
        // 生成QA提示词
        params.put("prompt", buildPrompt());
        // 获取安全提示词
        String securityPrompt = getPromptTemplateFromFile("prompt/SecurityPrompt.md", "");
        // The security prompt is passed separately instead of being prepended to the prompt.
        params.put("securityPrompt", securityPrompt);
        // 知识id
        params.put("ids", idList);

        jobInfo.setParams(params);
        // When the progress form closes, closedCallBack routes this action id to
        // taskClosedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_TASK_GEN_QA);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(
                ResManager.loadKDString("任务执行进度", "KMGenQAFormPlugin_0", SYSTEM_TYPE, new Object[0]));
        // The user may send the job to the background or stop it from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.ai.km.management.genqa.BatchGenQATaskClick");

        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 任务回调方法
     * @param returnData 返回数据
     */
    @SuppressWarnings("unchecked")
    private void taskClosedCallBack(Object returnData) {
        // Exits early when there is no "taskinfo" key, the task has not ended, or it produced no
        // data.
        Map<String, Object> returnDataMap  = (Map<String, Object>) returnData;
        if(!returnDataMap.containsKey("taskinfo")){
            return;
        }
        String taskInfoStr = (String) returnDataMap.get("taskinfo");
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if(!taskInfo.isTaskEnd()){
            return;
        }
        String data = taskInfo.getData();
        if (StringUtils.isBlank(data)){
            return;
        }
        // Task data is a JSON map with success, errorInfos, fileCount and successCount.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
        // 成功标识
        Object isSuccess = dataMap.get("success");
        // 失败的错误信息
        List<String> errorInfos = SerializationUtils.fromJsonStringToList(String.valueOf(dataMap.getOrDefault("errorInfos", "[]")), String.class);
        int fileCount = (int) dataMap.getOrDefault("fileCount", 0);
        int successCount = (int) dataMap.getOrDefault("successCount", 0);
        // success is matched against the string "true"; any other value takes the summary branch.
        if ("true".equals(isSuccess)){
            String title = ResManager.loadKDString("QA生成完成。", "KMGenQAFormPlugin_1", SYSTEM_TYPE, new Object[0]);
            this.getView().showSuccessNotification(title);
        }else {
            // With fileCount 5 and successCount 3, the title reports 3 succeeded and 2 failed, and
            // the body lists the errors one per line.
            String title = String.format(ResManager.loadKDString("QA生成成功%1$s条，失败%2$s条。", "KMGenQAFormPlugin_2", SYSTEM_TYPE, new Object[0]),
                    successCount, fileCount-successCount);
            this.getView().showMessage(title, String.join("\n", errorInfos), MessageTypes.Default);
        }
        // With no successes, the grid and tabs are left as they are.
        if(successCount <= 0){
            return;
        }

        // 更新数据到qa分录
        String pageId = this.getView().getPageId();
        // Read once and then removed, so a repeated callback for this page finds nothing and
        // returns.
        String dataStr = (String) cache.get(pageId);
        if (StringUtils.isBlank(dataStr)){
            return;
        }
        cache.remove(pageId);
        // Maps each knowledge primary key to its generated QA maps with question, answer and
        // groupId.
        Map<Object, List<Map<String, Object>>> qaMap = SerializationUtils.fromJsonString(dataStr, Map.class);
        if (qaMap == null){
            return;
        }

        // Replaces the grid with every key's QAs, tagging each row with its group id and source
        // key; genQASave reads these back in batch mode.
        this.getModel().deleteEntryData(QA_ENTRY);
        for (Map.Entry<Object, List<Map<String, Object>>> entry : qaMap.entrySet()) {
            Object pk = entry.getKey();
            List<Map<String, Object>> qas = entry.getValue();
            for (Map<String, Object> qa : qas) {
                int row = this.getModel().createNewEntryRow(QA_ENTRY);
                this.getModel().setValue(TXT_Q, qa.get("question"), row);
                this.getModel().setValue(TXT_A, qa.get("answer"), row);
                this.getModel().setValue(TXT_GROUP_ID, qa.get("groupId"), row);
                this.getModel().setValue(TXT_ASS_KNL_ID, pk, row);
            }
        }
        Tab tab = this.getControl(TABAP);
        tab.activeTab(QA_TABPAGE);
        this.getView().setVisible(Boolean.FALSE, BTN_GEN);
        this.getView().setVisible(Boolean.TRUE, BTN_PREVIOUS, BTN_ADD);
    }

    /**
     * 保存生成的QAList
     */
    private void genQASave() {
        // An empty grid saves nothing and leaves the form open.
        DynamicObjectCollection qaEntry = this.getModel().getEntryEntity(QA_ENTRY);
        if (qaEntry.size() == 0){
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Inline mode applies one group and one associated knowledge id, both from form
        // parameters, to every row.
        Object groupId = showParameter.getCustomParam("groupId");
        Object associateKnlId = showParameter.getCustomParam("pkValue");
        // 本地数据模式传入
        String knlIds = (String) showParameter.getCustomParam("knlIds");
        String qaEntityNumber = (String) showParameter.getCustomParam(QA_ENTITY_NUMBER);
        Object useOrg = showParameter.getCustomParam("useOrg");
        int chunkSize = getQAChunkSize();

        List<Map<String, Object>> knlObjList = new ArrayList<>(qaEntry.size());
        for (int i = 0; i < qaEntry.size(); i++) {
            DynamicObject qa = qaEntry.get(i);
            String question = qa.getString(TXT_Q);
            String answer = qa.getString(TXT_A);
            // Skips rows with a blank question or answer, or a question of chunkSize characters or
            // more: with 200, a 199-character question is kept and a 200-character one is skipped.
            // seq keeps the grid index, so skipped rows leave gaps.
            if (StringUtils.isBlank(question) || StringUtils.isBlank(answer) || question.length() >= chunkSize){
                continue;
            }
            // 如果是批量处理本地数据
            if (StringUtils.isNotBlank(knlIds)){
                groupId = qa.getString("groupid");
                associateKnlId = qa.getString("assknlid");
            }
            Map<String, Object> knlObjMap = new HashMap<>(6);
            knlObjMap.put("Q", question);
            knlObjMap.put("A", answer);
            knlObjMap.put("seq", i);
            knlObjMap.put("useOrg", useOrg);
            knlObjMap.put("groupId", groupId);
            knlObjMap.put("associateKnlId", associateKnlId);
            knlObjList.add(knlObjMap);
        }

        Map<Integer, String> resultMap = KMDataService.create().batchCreateQAKMObject(qaEntityNumber, knlObjList);
        IFormView parentView = this.getView().getParentView();
        // A non-empty result holds error messages keyed by integers; each key is shown plus one,
        // so key 0 appears as row 1.
        if(!resultMap.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, String> entry : resultMap.entrySet()) {
                builder.append(String.format(ResManager.loadKDString("第%1s行保存失败：%2s", "KMGenQAFormPlugin_3", SYSTEM_TYPE, new Object[0]), entry.getKey() + 1, entry.getValue()));
                builder.append("\n");
            }
            parentView.showMessage(ResManager.loadKDString("保存失败。","KMGenQAFormPlugin_4", SYSTEM_TYPE, new Object[0]), builder.toString(), MessageTypes.Default);
            // Errors are shown on the parent view, and this form stays open; sendFormAction pushes
            // the parent's pending actions to the client.
            this.getView().sendFormAction(parentView);
        }else {
            // When every row saves, "1" is returned to the parent and the form closes.
            this.getView().returnDataToParent("1");
            this.getView().close();
        }
    }

    /**
     * The stored value is a comma-separated list of option keys. Any value containing "custom" is
     * replaced wholesale by the custom field's text. Otherwise each non-blank key is upper-cased
     * and mapped through PromptWord, so "staff,developer" becomes "员工,开发者". Question depth passes
     * a null customKey because it has no custom field.
     */
    private String getPromptWord(String key, String customKey, String tips) {
        String promptWord = (String) this.getModel().getValue(key);
        if (StringUtils.contains(promptWord, CUSTOM)) {
            promptWord = (String) this.getModel().getValue(customKey);
        } else {
            List<String> promptWordList = new ArrayList<>(10);
            String[] splitPromptWords = promptWord.split(COMMA);
            for (String split : splitPromptWords) {
                if (StringUtils.isNotBlank(split)){
                    // An unknown key makes valueOf throw IllegalArgumentException.
                    promptWordList.add(PromptWord.valueOf(StringUtils.upperCase(split)).getValue());
                }
            }
            promptWord = StringUtils.join(promptWordList.toArray(new String[]{}), COMMA);
        }

        if (StringUtils.isBlank(promptWord)) {
            // A blank result only shows a tip and is still returned; buildConfigPrompt decides
            // whether to throw.
            this.getView().showTipNotification(tips + "不能为空");
        }
        return promptWord;
    }

    /**
     * Maps option keys to the phrases written into the prompt; constant names must equal the
     * upper-cased keys stored by the option fields.
     */
    private enum PromptWord {
         REGULATION("制度解读"), USAGE("使用场景"), MANUAL("操作手册")
        ,STAFF("员工"), USER("用户"), DEVELOPER("开发者"), MANAGER("管理层")
        ,CONCEPT("概念性问题"), OPERATE("操作性问题"), SITUATION("场景化问题")
        ,BASIC("基础"), MIDDLE("中级"), ADVANCE("高级")
        ,SIMPLE("简明扼要"), PROCEDURE("详细步骤"), EXAMPLE("举例说明")
        ;
        private final String value;

        PromptWord(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
