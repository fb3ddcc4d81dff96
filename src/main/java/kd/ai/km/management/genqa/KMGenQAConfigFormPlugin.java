/*
 * Backs the setup dialog for generating question-answer pairs from knowledge items, and either
 * builds an editable prompt from the user's choices or keeps a prompt the user typed. The page
 * cache holds the cross-event state: the chosen scene, the template text, whether the prompt was
 * hand-edited, and whether the scheme list is shown. Opening fills the scene list and content-mode
 * rows, then restores a chosen scheme or the last run's settings. The generate button first
 * refreshes the prompt, then dispatches a realtime background job to the parent view, optionally
 * saves the settings as a scheme, and closes the dialog.
 */
package kd.ai.km.management.genqa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.management.genqa.model.KMGenQAConfig;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.utils.IFrameUtil;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description QA问答生成配置表单插件
 */
public class KMGenQAConfigFormPlugin extends AbstractFormPlugin implements ListboxClickListener, TabSelectListener {
    /**
     * Resource project passed to every ResManager.loadKDString call, so all localized texts here
     * resolve from the same project.
     */
    private static final String SYSTEM = "ai-km";
    private static final String BTN_PROMPT = "btn_prompt";
    private static final String BTN_CONFIG = "btn_config";
    private static final String BTN_GENERATE = "btngenqa";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_SHOW_SCHEME = "btn_showscheme";

    /**
     * Control keys; the tab keys decide which mode is active, and getConfigs and saveScheme branch
     * on the current tab.
     */
    private static final String CONTROL_SCENE_TYPE = "scenetype";
    private static final String CONTROL_TAB = "tabap";
    private static final String TAB_CONFIG = "tabconfigap";
    private static final String TAB_PROMPT = "tabpromptap";
    private static final String ENTRY_MODEL = "modelentry";

    /**
     * Model property keys, shared by the form, the saved scheme object and the config object's
     * fields.
     */
    private static final String PROP_COVERAGE_AREA = "coverarea";
    private static final String PROP_QUESTION_TYPE_CONCEPTUAL = "conceptual";
    private static final String PROP_QUESTION_TYPE_PROCEDURAL = "procedural";
    private static final String PROP_QUESTION_TYPE_CONTEXTUAL = "contextual";
    private static final String PROP_GEN_COUNT = "gencount";
    private static final String PROP_PROMPT = "prompt";
    private static final String PROP_MODEL_NAME = "modelname";
    private static final String PROP_MODEL_IMAGE = "modeimg";
    private static final String PROP_SAVE_SCHEME = "savescheme";

    private static final String FLEX_SCHEME_LIST = "schemelistap";

    /**
     * Keys read from the custom parameters the opener supplies; entityNumber also becomes a job
     * parameter.
     */
    private static final String PARAM_QA_ENTITY = "qaEntityNumber";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";

    /**
     * Page-cache keys; customPrompt holds "true" once the prompt was hand-edited or loaded, and
     * buildPromptByConfig stops overwriting the prompt while it is set.
     */
    private static final String CACHE_CUSTOM_PROMPT = "customPrompt";
    private static final String CACHE_SCENE_TYPE = "sceneType";
    private static final String CACHE_TEMPLATE_PROMPT = "templatePrompt";
    private static final String CACHE_CHUNK_SIZE = "chunkSize";

    /**
     * Callback ids that route confirmation answers in confirmCallBack, and the id given to the
     * opener's plugin when the job form closes.
     */
    private static final String CALLBACK_TASK_GEN_QA = "taskGenQA";
    private static final String CALLBACK_SELECT_TAB_CONFIG = "selectTabConfig";
    private static final String CALLBACK_RESET_PROMPT = "resetPrompt";

    /**
     * Image resources for the three content-mode cards, in the same order as the rows filled by
     * loadContentModelCardEntry.
     */
    private static final String IMAGE_URL_MODE_BRIEF = "/kingdee/gptas/images/pc/aikm_genqa_config_brief.png";
    private static final String IMAGE_URL_MODE_STEP = "/kingdee/gptas/images/pc/aikm_genqa_config_step.png";
    private static final String IMAGE_URL_MODE_EXAMPLE = "/kingdee/gptas/images/pc/aikm_genqa_config_example.png";

    private static final Log log = LogFactory.getLog(KMGenQAConfigFormPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // Registers this plugin for every button plus the scene list and tab events; without it
        // click, listboxClick and tabSelected would never fire.
        addClickListeners(new String[] { BTN_PROMPT, BTN_CONFIG, BTN_GENERATE, BTN_RESET, BTN_SHOW_SCHEME });
        Listbox box = this.getControl(CONTROL_SCENE_TYPE);
        box.addListboxClickListener(this);

        Tab tab = this.getControl(CONTROL_TAB);
        tab.addTabSelectListener(this);
    }

    /**
     * Each scene item uses its localized text as both id and label, so listboxClick caches the
     * visible text, and that text is later put into the {{scene}} placeholder and saved schemes.
     */
    public void afterCreateNewData(final EventObject event) {
        Listbox box = this.getControl(CONTROL_SCENE_TYPE);
        List<ListboxItem> itemlist = new ArrayList<>(3);
        String regulationScene = ResManager.loadKDString("制度解读", "KMGenQAConfigFormPlugin_0", SYSTEM);
        String usageScene = ResManager.loadKDString("使用场景", "KMGenQAConfigFormPlugin_1", SYSTEM);
        String manualScene = ResManager.loadKDString("操作手册", "KMGenQAConfigFormPlugin_2", SYSTEM);
        itemlist.add(new ListboxItem(regulationScene, regulationScene));
        itemlist.add(new ListboxItem(usageScene, usageScene));
        itemlist.add(new ListboxItem(manualScene, manualScene));
        box.addItems(itemlist);

        // 缓存模板提示词
        this.cacheTemplatePrompt();

        // 记录场景类型
        this.getPageCache().put(CACHE_SCENE_TYPE, regulationScene);

        // 初始化数据
        this.loadContentModelCardEntry();
        // The "back to config" button only makes sense on the prompt tab, and tabSelected shows it
        // again there.
        this.getView().setVisible(false, new String[] { BTN_CONFIG });
    }

    public void afterBindData(EventObject event) {
        // A scheme chosen from the scheme list takes priority; the last-run settings are only
        // applied when no scheme is pending.
        boolean success = this.loadSchemeConfig();
        if (success) {
            return;
        }

        // 未加载方案时，加载上次配置
        EntryGrid modelEntry = this.getControl(ENTRY_MODEL);
        // Defaults the content mode to the first card, so {{format}} has a row to read even when
        // no last config exists.
        modelEntry.selectRows(0);

        this.getView().setVisible(false, new String[] { FLEX_SCHEME_LIST });
        this.loadLastConfig();
    }

    /**
     * Runs before click, so for the generate button the prompt is rebuilt from the current
     * settings before click reads it for the job; a hand-edited prompt is kept as is.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (BTN_GENERATE.equals(key)) {
            this.buildPromptByConfig();
        }
    }

    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Switching to the prompt tab makes tabSelected rebuild the prompt; nothing happens if the
        // prompt tab is already active.
        if (BTN_PROMPT.equals(key)) {
            Tab tab = this.getControl(CONTROL_TAB);
            String currentTab = tab.getCurrentTab();
            if (TAB_CONFIG.equals(currentTab)) {
                tab.activeTab(TAB_PROMPT);
            }
        } else if (BTN_CONFIG.equals(key)) {
            Tab tab = this.getControl(CONTROL_TAB);
            String currentTab = tab.getCurrentTab();
            if (!TAB_PROMPT.equals(currentTab)) {
                return;
            }

            // 判断切换页签是否会影响提示词编辑
            String isCustomPrompt = this.getPageCache().get(CACHE_CUSTOM_PROMPT);
            // Leaving the prompt tab after a hand edit would let the next rebuild overwrite that
            // text, so the user is asked first; confirmCallBack finishes the switch on Yes.
            if ("true".equals(isCustomPrompt)) {
                String msg = ResManager.loadKDString("切换方案会清空当前编辑内容，是否继续切换？", "KMGenQAConfigFormPlugin_3", SYSTEM);
                // 弹出确认框提示用户
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_SELECT_TAB_CONFIG));
                return;
            } else {
                tab.activeTab(TAB_CONFIG);
            }
        } else if (BTN_GENERATE.equals(key)) {
            // knlIds comes from the opener's parameters and becomes the job's "ids". The order
            // matters: dispatch and save both read the model, so the view closes last.
            FormShowParameter fsp = this.getView().getFormShowParameter();
            List<Long> knlIds = (List<Long>) fsp.getCustomParam("knlIds");
            this.dispatchGenQATask(knlIds);
            // 保存方案配置
            this.saveScheme();
            // 关闭页面
            this.getView().close();
        } else if (BTN_RESET.equals(key)) {
            String msg = ResManager.loadKDString("确定要重置配置吗？", "KMGenQAConfigFormPlugin_4", SYSTEM);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_RESET_PROMPT));
        } else if (BTN_SHOW_SCHEME.equals(key)) {
            // Toggles the scheme list panel and keeps the page-cache flag in step with its
            // visibility.
            String schemeVisible = this.getPageCache().get("schemeVisible");
            if ("true".equals(schemeVisible)) {
                this.getView().setVisible(false, new String[] { FLEX_SCHEME_LIST });
                this.getPageCache().remove("schemeVisible");
            } else {
                this.getView().setVisible(true, new String[] { FLEX_SCHEME_LIST });
                this.getPageCache().put("schemeVisible", "true");
            }
        }
    }

    @Override
    public void listboxClick(ListboxEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Listbox) {
            // The item id is the localized scene text set in afterCreateNewData.
            String itemId = evt.getItemId();
            this.getPageCache().put(CACHE_SCENE_TYPE, itemId);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Entering the prompt tab regenerates the prompt unless it was hand-edited, and swaps
        // which navigation button is visible.
        if (TAB_PROMPT.equals(tabKey)) {
            // 根据配置重新生成提示词
            this.buildPromptByConfig();
            this.getView().setVisible(true, new String[] { BTN_CONFIG });
            this.getView().setVisible(false, new String[] { BTN_PROMPT });
        } else if (TAB_CONFIG.equals(tabKey)) {
            this.getView().setVisible(false, new String[] { BTN_CONFIG });
            this.getView().setVisible(true, new String[] { BTN_PROMPT });
        }

        // Any tab switch hides an open scheme list and clears its flag, so the next toggle shows
        // it again.
        String schemeVisible = this.getPageCache().get("schemeVisible");
        if ("true".equals(schemeVisible)) {
            this.getView().setVisible(false, new String[] { FLEX_SCHEME_LIST });
            this.getPageCache().remove("schemeVisible");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        // Any change to the prompt field marks it as hand-edited; buildPromptByConfig sets it
        // inside beginInit/endInit so its own fill is not counted as an edit.
        if (PROP_PROMPT.equals(propName)) {
            this.getPageCache().put(CACHE_CUSTOM_PROMPT, "true");
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only a Yes answer acts; on No the tab and the edited prompt stay as they are.
        if (CALLBACK_SELECT_TAB_CONFIG.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 清除提示词编辑
            this.getPageCache().remove(CACHE_CUSTOM_PROMPT);
            Tab tab = this.getControl(CONTROL_TAB);
            tab.activeTab(TAB_CONFIG);
        } else if (CALLBACK_RESET_PROMPT.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 清除提示词编辑
            this.getPageCache().remove(CACHE_CUSTOM_PROMPT);
            this.buildPromptByConfig();
        }
    }

    /**
     * 根据配置生成提示词
     */
    private void buildPromptByConfig() {
        String isCustomPrompt = this.getPageCache().get(CACHE_CUSTOM_PROMPT);
        // A hand-edited or loaded prompt wins over the generated one until the flag is cleared.
        if ("true".equals(isCustomPrompt)) {
            return;
        }

        String prompt = this.cacheTemplatePrompt();
        if (StringUtils.isBlank(prompt)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("未获取到提示词模板。", "KMGenQAConfigFormPlugin_5", SYSTEM));
            return;
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object subject = fsp.getCustomParam("subject");
        if (StringUtils.isNotBlank(subject)) {
            prompt = prompt.replace("{{subject}}", subject.toString());
        }

        // 填充chunkSize
        prompt = prompt.replace("{{chunkSize}}", this.getQAChunkSize());

        // 填充场景类型
        String sceneType = this.getPageCache().get(CACHE_SCENE_TYPE);
        if (StringUtils.isNotBlank(sceneType)) {
            prompt = prompt.replace("{{scene}}", sceneType);
        }

        // 填充覆盖领域
        prompt = prompt.replace("{{field}}", this.getModel().getValue(PROP_COVERAGE_AREA).toString());

        // 填充问题类型
        List<String> questionType = new ArrayList<>(3);
        Object conceptual = this.getModel().getValue(PROP_QUESTION_TYPE_CONCEPTUAL);
        if (Boolean.TRUE.equals(conceptual)) {
            questionType
                .add(((FieldEdit) this.getControl(PROP_QUESTION_TYPE_CONCEPTUAL)).getDisplayName().getLocaleValue());
        }
        Object procedural = this.getModel().getValue(PROP_QUESTION_TYPE_PROCEDURAL);
        if (Boolean.TRUE.equals(procedural)) {
            questionType
                .add(((FieldEdit) this.getControl(PROP_QUESTION_TYPE_PROCEDURAL)).getDisplayName().getLocaleValue());
        }
        Object contextual = this.getModel().getValue(PROP_QUESTION_TYPE_CONTEXTUAL);
        if (Boolean.TRUE.equals(contextual)) {
            questionType
                .add(((FieldEdit) this.getControl(PROP_QUESTION_TYPE_CONTEXTUAL)).getDisplayName().getLocaleValue());
        }
        // With no question type checked, the placeholder is replaced by an empty string.
        prompt = prompt.replace("{{qtype}}", String.join(",", questionType));

        // 填充内容模式
        int selectedRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MODEL);
        if (selectedRowIndex >= 0) {
            prompt = prompt.replace("{{format}}", this.getModel().getValue(PROP_MODEL_NAME, selectedRowIndex).toString());
        }

        // Inside beginInit/endInit the model change does not fire propertyChanged, so the
        // generated prompt is not flagged as a custom edit.
        this.getModel().beginInit();
        this.getModel().setValue(PROP_PROMPT, prompt);
        this.getView().updateView(PROP_PROMPT);
        this.getModel().endInit();
    }

    /**
     * 缓存模板提示词
     *
     * @return 模板提示词
     */
    private String cacheTemplatePrompt() {
        String promptTpl = this.getPageCache().get(CACHE_TEMPLATE_PROMPT);
        if (StringUtils.isNotBlank(promptTpl)) {
            return promptTpl;
        }
        return this.getPrompt("GenQA.md");
    }

    /**
     * Loads a prompt file from the classpath folder "prompt" beside this class's package, for
     * example /kd/ai/km/management/genqa/prompt/GenQA.md. It returns "" when the resource is
     * absent, stores the read text under the template-prompt cache key, and wraps read errors in a
     * RuntimeException.
     */
    private String getPrompt(String promptFileName) {
        try (InputStream stream = KMGenQAConfigFormPlugin.class
            .getResourceAsStream("/" + KMGenQAConfigFormPlugin.class.getPackage().getName().replace(".", "/")
                + "/prompt/" + promptFileName)) {
            if (stream == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Decoded as one character stream, so a character split across reads stays whole.
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf, 0, buf.length)) != -1) {
                builder.append(buf, 0, len);
            }
            this.getPageCache().put(CACHE_TEMPLATE_PROMPT, builder.toString());
            return builder.toString();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 装载内容模式卡分录
     */
    private void loadContentModelCardEntry() {
        // Creates exactly three rows; the row index is what getConfigs and saveScheme store as
        // content mode, and what loadConfig reselects.
        getModel().batchCreateNewEntryRow(ENTRY_MODEL, 3);

        // 设置模式名称
        getModel().setValue(PROP_MODEL_NAME,
            ResManager.loadKDString("简明扼要", "KMGenQAConfigFormPlugin_6", SYSTEM), 0);
        getModel().setValue(PROP_MODEL_NAME,
            ResManager.loadKDString("详细步骤", "KMGenQAConfigFormPlugin_7", SYSTEM), 1);
        getModel().setValue(PROP_MODEL_NAME,
            ResManager.loadKDString("举例说明", "KMGenQAConfigFormPlugin_8", SYSTEM), 2);

        // 设置模式配图
        getModel().setValue(PROP_MODEL_IMAGE, IFrameUtil.buildImageUrl(IMAGE_URL_MODE_BRIEF, true), 0);
        getModel().setValue(PROP_MODEL_IMAGE, IFrameUtil.buildImageUrl(IMAGE_URL_MODE_STEP, true), 1);
        getModel().setValue(PROP_MODEL_IMAGE, IFrameUtil.buildImageUrl(IMAGE_URL_MODE_EXAMPLE, true), 2);
    }

    /**
     * 调度问答生成任务
     *
     * @param knlIds 知识id
     */
    private void dispatchGenQATask(List<Long> knlIds) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object entityNumber = fsp.getCustomParam(PARAM_ENTITY_NUMBER);
        // The opener must pass entityNumber; its metadata supplies the job's app id and display
        // name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber.toString());
        String appId = entityType.getAppId();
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
        params.put("pageId", pageId);
        params.put(PARAM_ENTITY_NUMBER, entityNumber);
        params.put(PROP_PROMPT, getModel().getValue(PROP_PROMPT));
        params.put("genCount", getModel().getValue(PROP_GEN_COUNT));
        params.put("ids", knlIds);
        params.put("securityPrompt", this.getPrompt("SecurityPrompt.md"));
        // Serialized under "lastConfigs", the same key loadLastConfig reads from the custom
        // parameters when the dialog opens.
        params.put("lastConfigs", SerializationUtils.toJsonString(this.getConfigs()));
        jobInfo.setParams(params);

        // The callBackPlugin custom parameter names the plugin that receives taskGenQA when the
        // progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(fsp.getCustomParam("callBackPlugin").toString(),
            CALLBACK_TASK_GEN_QA);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(
            ResManager.loadKDString("任务执行进度", "KMGenQAConfigFormPlugin_9", SYSTEM));
        jobFormInfo.setCanBackground("true".equals(fsp.getCustomParam("canBackground")));
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.ai.km.management.genqa.BatchGenQATaskClick");
        JobForm.dispatch(jobFormInfo, parentView);
        // Pushes the parent view's pending actions to the client so the progress form appears
        // there.
        this.getView().sendFormAction(parentView);
    }

    /**
     * 获取QA切片大小
     *
     * @return 切片大小
     */
    private String getQAChunkSize() {
        // 缓存获取
        String chunkSize = this.getPageCache().get(CACHE_CHUNK_SIZE);
        if (StringUtils.isNotBlank(chunkSize)) {
            return chunkSize;
        }

        // 请求获取
        String qaEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_QA_ENTITY);
        // On a cache miss the chunk size comes from the split configuration of the QA entity
        // passed by the opener; 0 falls back to 200, so a configured 500 gives "500" and an unset
        // one gives "200".
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(qaEntityNumber);
        return splitConfig.getChunkSize() != 0 ? String.valueOf(splitConfig.getChunkSize()) : String.valueOf(200);
    }

    /**
     * 获取当前页配置
     *
     * @return 当前页配置
     */
    private KMGenQAConfig getConfigs() {
        // Mirrors the two modes: on the prompt tab only the prompt text is kept, so loadConfig
        // will restore custom mode; otherwise the structured fields are captured and the prompt
        // stays empty.
        KMGenQAConfig config = new KMGenQAConfig();
        Tab tab = this.getControl(CONTROL_TAB);
        String currentTab = tab.getCurrentTab();
        if (TAB_PROMPT.equals(currentTab)) {
            config.setPrompt(getModel().getValue(PROP_PROMPT).toString());
            return config;
        }

        String sceneType = this.getPageCache().get(CACHE_SCENE_TYPE);
        config.setSceneType(sceneType);
        config.setCoverArea(getModel().getValue(PROP_COVERAGE_AREA).toString());
        config.setConceptual(Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_CONCEPTUAL).toString()));
        config.setProcedural(Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_PROCEDURAL).toString()));
        config.setContextual(Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_CONTEXTUAL).toString()));
        // Stores the selected card's row index (0 to 2), not its name.
        config.setContentMode(getModel().getEntryCurrentRowIndex(ENTRY_MODEL));
        config.setGenCount(Integer.parseInt(getModel().getValue(PROP_GEN_COUNT).toString()));
        return config;
    }

    /**
     * 加载最后一次配置
     */
    private void loadLastConfig() {
        // Restores nothing when the opener passed no parameters or no lastConfigs value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null == customParams || customParams.isEmpty()) {
            return;
        }
        // 解析json数据，获取上次配置
        Object lastConfigInfo = customParams.get("lastConfigs");
        if (null == lastConfigInfo) {
            return;
        }
        KMGenQAConfig lastConfig =
            SerializationUtils.fromJsonString(lastConfigInfo.toString(), KMGenQAConfig.class);
        this.loadConfig(lastConfig);
    }

    /**
     * 加载方案
     * 
     * @return 是否装载方案成功
     */
    private boolean loadSchemeConfig() {
        // The "loadConfig" cache entry holds a JSON scheme to apply; it is removed after use so a
        // later bind does not apply it again.
        String loadConfigStr = this.getPageCache().get("loadConfig");
        if (StringUtils.isBlank(loadConfigStr)) {
            return false;
        }

        KMGenQAConfig config;
        try {
            config = SerializationUtils.fromJsonString(loadConfigStr, KMGenQAConfig.class);
        } catch (Exception ex) {
            // 配置信息错误
            log.error("Config format is incorrect.");
            return false;
        }

        this.loadConfig(config);
        this.getPageCache().remove("loadConfig");
        this.getView().setVisible(false, new String[] { FLEX_SCHEME_LIST });
        this.getPageCache().remove("schemeVisible");
        return true;
    }

    /**
     * 根据对象加载配置
     *
     * @param config 配置对象
     */
    private void loadConfig(KMGenQAConfig config) {
        Tab tab = this.getControl(CONTROL_TAB);
        String prompt = config.getPrompt();
        if (StringUtils.isNotBlank(prompt)) {
            this.getPageCache().put(CACHE_CUSTOM_PROMPT, "true");
            this.getModel().setValue(PROP_PROMPT, prompt);
            tab.activeTab(TAB_PROMPT);
            return;
        }

        this.getPageCache().remove(CACHE_CUSTOM_PROMPT);
        Listbox listbox = this.getControl(CONTROL_SCENE_TYPE);
        // Both the listbox highlight and the cached scene are set, since prompt building reads the
        // cache and not the control.
        listbox.activeItem(config.getSceneType());
        this.getPageCache().put(CACHE_SCENE_TYPE, config.getSceneType());
        this.getModel().setValue(PROP_COVERAGE_AREA, config.getCoverArea());
        this.getView().updateView(PROP_COVERAGE_AREA);
        this.getModel().setValue(PROP_QUESTION_TYPE_CONCEPTUAL, config.isConceptual());
        this.getView().updateView(PROP_QUESTION_TYPE_CONCEPTUAL);
        this.getModel().setValue(PROP_QUESTION_TYPE_PROCEDURAL, config.isProcedural());
        this.getView().updateView(PROP_QUESTION_TYPE_PROCEDURAL);
        this.getModel().setValue(PROP_QUESTION_TYPE_CONTEXTUAL, config.isContextual());
        this.getView().updateView(PROP_QUESTION_TYPE_CONTEXTUAL);
        EntryGrid entryGrid = this.getControl(ENTRY_MODEL);
        entryGrid.selectRows(config.getContentMode());
        this.getModel().setValue(PROP_GEN_COUNT, config.getGenCount());
        this.getView().updateView(PROP_GEN_COUNT);
        this.getModel().setValue(PROP_SAVE_SCHEME, false);

        tab.activeTab(TAB_CONFIG);
    }

    /**
     * 保存方案
     */
    private void saveScheme() {
        if (getModel().getValue(PROP_SAVE_SCHEME).equals(false)) {
            return;
        }

        DynamicObject config =
            BusinessDataServiceHelper.newDynamicObject("aikm_genqa_scheme", true, OperateOption.create());
        Tab tab = this.getControl(CONTROL_TAB);
        String currentTab = tab.getCurrentTab();
        String customPrompt = this.getPageCache().get(CACHE_CUSTOM_PROMPT);
        if (TAB_PROMPT.equals(currentTab) && StringUtils.isNotBlank(customPrompt)) {
            // 保存自定义提示词
            config.set(PROP_PROMPT, getModel().getValue(PROP_PROMPT));
            config.set("name", this.getSchemeName(true));
        } else {
            config.set("scenetype", this.getPageCache().get(CACHE_SCENE_TYPE));
            config.set(PROP_COVERAGE_AREA, getModel().getValue(PROP_COVERAGE_AREA).toString());
            config.set(PROP_QUESTION_TYPE_CONCEPTUAL,
                Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_CONCEPTUAL).toString()));
            config.set(PROP_QUESTION_TYPE_PROCEDURAL,
                Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_PROCEDURAL).toString()));
            config.set(PROP_QUESTION_TYPE_CONTEXTUAL,
                Boolean.parseBoolean(getModel().getValue(PROP_QUESTION_TYPE_CONTEXTUAL).toString()));
            // Stored under "contentmodel", while the config object uses contentMode; both hold the
            // row index.
            config.set("contentmodel", getModel().getEntryCurrentRowIndex(ENTRY_MODEL));
            config.set(PROP_GEN_COUNT, Integer.parseInt(getModel().getValue(PROP_GEN_COUNT).toString()));
            config.set("name", this.getSchemeName(false));
        }
        config.set("creator_id", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] { config });
    }

    /**
     * 获取默认方案名称
     *
     * @param isCustomPrompt 是否为自定义
     * @return 方案名称
     */
    private String getSchemeName(boolean isCustomPrompt) {
        // Custom schemes are named from the localized template plus the current Date's toString
        // value.
        if (isCustomPrompt) {
            return String.format(ResManager.loadKDString("[描述] 自定义描述%s",
                "KMGenQAConfigFormPlugin_10", SYSTEM), new Date());
        }
        StringBuilder name = new StringBuilder();
        name.append(ResManager.loadKDString("[配置]", "KMGenQAConfigFormPlugin_11", SYSTEM))
            .append(" ");
        // Only the first checked question type, in the order conceptual, procedural, contextual,
        // goes into the name. Example: procedural and contextual checked with scene 使用场景 gives
        // "[配置] 操作性使用场景".
        if (Boolean.TRUE.equals(getModel().getValue(PROP_QUESTION_TYPE_CONCEPTUAL))) {
            name.append(ResManager.loadKDString("概念性", "KMGenQAConfigFormPlugin_12", SYSTEM));
        } else if (Boolean.TRUE.equals(getModel().getValue(PROP_QUESTION_TYPE_PROCEDURAL))) {
            name.append(ResManager.loadKDString("操作性", "KMGenQAConfigFormPlugin_13", SYSTEM));
        } else if (Boolean.TRUE.equals(getModel().getValue(PROP_QUESTION_TYPE_CONTEXTUAL))) {
            name.append(ResManager.loadKDString("场景化", "KMGenQAConfigFormPlugin_14", SYSTEM));
        }
        // The cached scene text is appended directly after the type, without a separator.
        name.append(this.getPageCache().get(CACHE_SCENE_TYPE));
        return name.toString();
    }

}
