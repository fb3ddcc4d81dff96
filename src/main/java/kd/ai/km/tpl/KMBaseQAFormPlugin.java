/*
 * Backs the edit form for one question-and-answer knowledge record, usually opened as a child of a
 * knowledge-base page. Lifecycle events set the type to "qa", link the parent's data entity as the
 * associated knowledge, keep a character-count label current, and switch a Markdown answer editor
 * between edit and preview. Before save or submit it fills number, name, organization, group,
 * answer and attachment count, then packs question and answer into a JSON content field. After a
 * successful save it refreshes the parent's list and records the saved id in a distributed cache
 * keyed by the parent page id; beforeClosed removes that entry. A "resetqa" operation clears the
 * fields on a new record or reloads them otherwise.
 */
package kd.ai.km.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础知识-问答-表单插件
 *
 */
public class KMBaseQAFormPlugin extends AbstractFormPlugin {

    /**
     * App id passed to ResManager.loadKDString for every localized message in this form.
     */
    private static final String SYSTEM = "ai-km";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    /**
     * The tag fields hold the full question and answer; the word count and the JSON content read
     * them, while the plain "answer" field receives at most 200 characters.
     */
    private static final String FIELD_QUESTION = "question_tag";
    private static final String FIELD_ANSWER = "answer_tag";
    private static final String FIELD_SPLIT_TYPE = "type";
    private static final String FIELD_CREATEORG = "org";
    /**
     * Must be non-null by the end of setFieldsBeforeSave, or the save is aborted with a
     * KDBizException.
     */
    private static final String FIELD_GROUP = "group";
    // 添加父表关联字段
    private static final String FIELD_ASSOCIATE_KNL = "associateknl";
    /**
     * Used by the F7 filter: only knowledge bases with no expiry or an expiry later than the
     * form's opening time are offered.
     */
    private static final String FIELD_EXPIRETIME = "expiretime";
    private static final String LABEL_WORD_COUNT = "wordcount";

    /**
     * Custom parameter forwarded to the knowledge-base picker and used as the default creating
     * organization for new records.
     */
    private static final String PARAM_USEORG = "useOrg";
    // 分组id
    private static final String PARAM_GROUP_ID = "groupId";

    // 打开的某个修改问答分块的页面缓存的key
    private static final String CACHE_OPENED_QA_DATA_ID = "openedQADataId";
    /**
     * Static, so one distributed cache is shared by every instance of this plugin; entries are
     * separated only by the parent page id in the key.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        // 注册关联知识库字段的F7过滤条件
        BasedataEdit associateKnlEdit = this.getControl(FIELD_ASSOCIATE_KNL);
        // Captured once when listeners are registered, so expiry is compared with the time the
        // form opened, not the time the picker opens.
        Date currentDate = new Date();
        // May be null if the opener did not pass the parameter; the null is then forwarded to the
        // picker unchanged.
        String useOrg = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_USEORG);
        associateKnlEdit.addBeforeF7SelectListener(evt -> {
            // 排除掉已经失效的知识库
            QFilter filter = new QFilter(FIELD_EXPIRETIME, "is null", null);
            // Together with the filter above this gives: expiretime is null OR expiretime >
            // currentDate.
            filter.or(FIELD_EXPIRETIME, ">", currentDate);
            evt.setCustomQFilters(Collections.singletonList(filter));

            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            lsp.setShowApproved(false);

            // 根据使用组织过滤知识库
            lsp.setCustomParam(PARAM_USEORG, useOrg);
        });

        // 注册编辑按钮和预览按钮的点击事件
        this.addClickListeners("editap", "previewap");
    }

    /**
     * 新增单据时触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认类型为问答
        this.getModel().setValue(FIELD_SPLIT_TYPE, "qa");
        // 设置父窗体所关联的知识库
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Without a parent view the associated knowledge stays empty, and setFieldsBeforeSave
            // then falls back to the groupId parameter for the group.
            this.getModel().setValue(FIELD_ASSOCIATE_KNL, parentView.getModel().getDataEntity());
        }

        // The form must be opened with a BillShowParameter, otherwise this cast throws.
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.ADDNEW.name().equals(status.name())) {
            // 设置markdown编辑器为编辑模式
            Markdown answerMarkDown = this.getControl("answermk");
            this.setMarkDownModelType(answerMarkDown, "edit");
        }
    }

    /**
     * 数据绑定时触发
     */
    @Override
    public void afterBindData(EventObject e) {
        // Recounted on every bind so the label matches the loaded question and answer.
        this.updateWordCountLabel();

        // 设置默认值
        getModel().beginInit();
        // 设置默认类型为问答
        this.getModel().setValue(FIELD_SPLIT_TYPE, "qa");
        getModel().endInit();

        // Only the presence of the key matters; its value is never read.
        boolean lockAssociateKnl = this.getView().getFormShowParameter().getCustomParams()
            .containsKey("lock_associateknl");
        if (lockAssociateKnl) {
            this.getView().setEnable(Boolean.FALSE, FIELD_ASSOCIATE_KNL);
        }

        // 设置markdown编辑器的值
        String answer = (String) this.getModel().getValue(FIELD_ANSWER);
        Markdown answerMarkDown = this.getControl("answermk");
        // A blank answer leaves whatever text the editor already shows.
        if (StringUtils.isNotBlank(answer)) {
            answerMarkDown.setText(answer);
        }

        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.ADDNEW.name().equals(status.name())) {
            // resetQa sets this flag on a new record, so after its view refresh the editor stays
            // in preview instead of being forced back into edit mode.
            boolean hasResetQa = this.getView().getFormShowParameter().getCustomParams().containsKey("resetqa_addnew");
            if (!hasResetQa) {
                // 设置markdown编辑器为编辑模式
                this.setMarkDownModelType(answerMarkDown, "edit");
            }
        } else {
            // Viewed or edited existing records always open with the answer in preview.
            this.setMarkDownModelType(answerMarkDown, "preview");
        }
    }

    /**
     * 字段值-改变时触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the tag fields affect the count, so editing other fields never changes the label.
        if (FIELD_QUESTION.equals(propName) || FIELD_ANSWER.equals(propName)) {
            this.updateWordCountLabel();
        }
    }

    /**
     * 即将触发 操作动作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save || source instanceof Submit) {

            // 设置一些字段的值
            this.setFieldsBeforeSave();

            // 获取markdown编辑器的值放入输入内容大文本字段
            JSONArray content = new JSONArray();
            JSONObject qaJson = new JSONObject();

            Object question = this.getModel().getValue(FIELD_QUESTION);
            Object answer = this.getModel().getValue(FIELD_ANSWER);

            // The content is stored as a one-element JSON array, for example
            // [{"Q":"...","A":"..."}], and a blank question or answer is written as an empty
            // string.
            qaJson.put("Q", StringUtils.isBlank(question) ? "" : question.toString());
            qaJson.put("A", StringUtils.isBlank(answer) ? "" : answer.toString());

            content.add(qaJson);

            // Rewritten on every save or submit, so it always mirrors the current tag fields.
            this.getModel().setValue("inputcontent_tag", content.toJSONString());
        } else if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            // Any other Donothing operation key passes through untouched.
            if ("resetqa".equals(opKey)) {
                resetQa();

                // 刷新页面
                this.getView().updateView();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 保存成功后, 修改 打开的编辑知识分块页面 的缓存中的值
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // After a successful save the answer is shown in preview mode.
            Markdown answerMarkDown = this.getControl("answermk");
            this.setMarkDownModelType(answerMarkDown, "preview");

            IFormView parentView = this.getView().getParentView();
            // 更新父页面的 问答知识分块列表
            parentView.updateView("billlistap");
            // Sends the parent's pending list refresh to the client along with this form's
            // response.
            this.getView().sendFormAction(parentView);

            // The cache key is built from the parent view's page id, giving one entry per opening
            // page, for example "openedQADataId_" followed by that page id.
            String parentPageId = parentView.getPageId();
            String cacheKey = CACHE_OPENED_QA_DATA_ID + "_" + parentPageId;
            // Store this record's id for the parent page only when no id is cached yet or
            // the cached value is "0", so an id already recorded for that page is kept.
            if (!cache.contains(cacheKey) || "0".equals(cache.get(cacheKey))) {
                // The primary key is stored as a string.
                cache.put(cacheKey, this.getModel().getDataEntity().getPkValue().toString());
            }
        } else if ("audit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification(
                ResManager.loadKDString("审核成功。", "KMBaseQAFormPlugin_1", SYSTEM, new Object[0]));
            this.getView().sendFormAction(parentView);
            // After an audit the parent is notified and this form closes itself.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Runs on every close, saved or not, clearing the entry written by afterDoOperation for
        // this parent page.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // 设置打开的某个修改问答分块互页面的缓存置为空
        cache.remove(CACHE_OPENED_QA_DATA_ID + "_" + parentPageId);
    }

    /**
     * 更新右上角字符个数标签
     */
    private void updateWordCountLabel() {
        // 计算字符数
        Object question = this.getModel().getValue(FIELD_QUESTION);
        Object answer = this.getModel().getValue(FIELD_ANSWER);
        int wordCount = 0;
        // Example: question "abc" and answer "hello" give 3 + 5 = 8; a blank or whitespace-only
        // value counts as 0, so both blank gives 0.
        if (StringUtils.isNotBlank(question) || StringUtils.isNotBlank(answer)) {
            // 算入文本长度, 不算入序号如Q,A,1,2以及.号等
            int questionLength = StringUtils.isBlank(question) ? 0 : ((String) question).length();
            int answerLength = StringUtils.isBlank(answer) ? 0 : ((String) answer).length();
            wordCount = questionLength + answerLength;
        }

        // The localized pattern takes the count, for example 8 becomes "8字符".
        String msg = String.format(ResManager.loadKDString("%d字符", "KMBaseQAFormPlugin_0", SYSTEM, new Object[0]),
            wordCount);

        Label wordCountLabel = this.getControl(LABEL_WORD_COUNT);
        wordCountLabel.setText(msg);
    }

    /**
     * 在保存前设置一些字段值
     */
    private void setFieldsBeforeSave() {
        // 判断当前数据对象是否已存在数据库中
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        // Only unsaved records get a fresh id, number, organization and group; saved records keep
        // theirs.
        if (!fromDatabase) {
            // 生成编号
            long id = ID.genLongId();
            getModel().setValue("id", id);
            // For example, a generated id 123 yields the number "QA-123".
            String number = "QA-" + id;
            getModel().setValue(FIELD_NUMBER, number);

            // 设置创建组织
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            // The useOrg parameter wins; the current request's organization is used only when it
            // is absent.
            this.getModel().setValue(FIELD_CREATEORG,
                customParams.getOrDefault(PARAM_USEORG, RequestContext.get().getOrgId()));
            // 设置分组
            this.getModel().setValue(FIELD_GROUP, customParams.getOrDefault(PARAM_GROUP_ID, null));
        }

        // 设置名称
        String question = (String) this.getModel().getValue("question");
        // Reads the plain "question" field, not question_tag; a 250-character question becomes its
        // first 200 characters, while 200 or fewer are kept whole.
        if (StringUtils.isNotBlank(question) && question.length() >= 200) {
            this.getModel().setValue(FIELD_NAME, question.substring(0, 200));
        } else {
            this.getModel().setValue(FIELD_NAME, question);
        }
        // 设置分组信息 为关联知识库的分组信息。 如果关联知识库为空，则分组信息取列表页面的分组参数。
        Object associateKnl = this.getModel().getValue(FIELD_ASSOCIATE_KNL);
        // When a knowledge base is linked, its group and organization overwrite the values set
        // above, for new and existing records alike.
        if (null != associateKnl) {
            this.getModel().setValue(FIELD_GROUP, ((DynamicObject) associateKnl).get(FIELD_GROUP));
            this.getModel().setValue(FIELD_CREATEORG, ((DynamicObject) associateKnl).get(FIELD_CREATEORG));
        }

        Object group = this.getModel().getValue(FIELD_GROUP);
        // Reached after both sources have been tried, so a null here means neither the linked
        // knowledge base nor the groupId parameter supplied a group.
        if (null == group) {
            throw new KDBizException(ResManager.loadKDString("未获取到分组信息，请选择分组。", "KMBaseQAFormPlugin_2", SYSTEM));
        }

        Markdown markdown = this.getControl("answermk");
        // The answer comes from the editor, not the model; this is the only place editor text is
        // copied into answer_tag.
        String answer = markdown.getText();
        this.getModel().setValue(FIELD_ANSWER, answer);
        // 设置文本名称
        if (StringUtils.isNotBlank(answer) && answer.length() > 200) {
            this.getModel().setValue("answer", answer.substring(0, 200));
        } else {
            this.getModel().setValue("answer", answer);
        }

        // 设置附件数量
        int attachCount = ((DynamicObjectCollection) this.getModel().getValue("attachment")).size();
        this.getModel().setValue("attachcount", attachCount);
    }

    /**
     * 设置markdown编辑器模式
     *
     * @param answerMk  Markdown组件
     * @param modelType 模式
     */
    private void setMarkDownModelType(Markdown answerMk, String modelType) {
        // A missing control or blank mode leaves both the editor and the buttons unchanged.
        if (answerMk == null || StringUtils.isBlank(modelType)) {
            return;
        }

        // Each mode shows only the button that switches to the other mode: preview shows editap,
        // edit shows previewap.
        if ("preview".equals(modelType)) {
            answerMk.setModelType(Markdown.Preview);
            this.getView().setVisible(Boolean.FALSE, "previewap");
            this.getView().setVisible(Boolean.TRUE, "editap");
        } else if ("edit".equals(modelType)) {
            answerMk.setModelType(Markdown.Edit);
            this.getView().setVisible(Boolean.TRUE, "previewap");
            this.getView().setVisible(Boolean.FALSE, "editap");
        } else {
            // Any other mode string is ignored.
            return;
        }
    }

    /**
     * 控件-点击时触发事件
     */
    @Override
    public void click(EventObject evt) {
        // 源对象
        Object source = evt.getSource();
        // Only Vector controls are handled; the keys checked below are the two registered in
        // registerListener.
        if (source instanceof Vector) {
            // 按钮的标识
            String key = ((Vector) source).getKey();
            Markdown markdown = this.getControl("answermk");
            if ("editap".equals(key)) {
                // 切换到编辑模式
                this.setMarkDownModelType(markdown, "edit");

                // 设置markdown编辑器的值
                String answer = (String) this.getModel().getValue(FIELD_ANSWER);
                // A non-blank answer_tag replaces the editor text, so unsaved typing from an
                // earlier edit session is lost on switching back to edit.
                if (StringUtils.isNotBlank(answer)) {
                    Markdown answerMarkDown = this.getControl("answermk");
                    answerMarkDown.setText(answer);
                }
            } else if ("previewap".equals(key)) {
                this.setMarkDownModelType(markdown, "preview");
            }
        }
    }

    /**
     * Clears the question and answer on a new record and marks the page with resetqa_addnew;
     * otherwise reloads both plain and tag fields for the record's primary key.
     */
    private void resetQa() {
        // 如果是新建页面 则清空问题与答案字段(包含原字段与tag字段)
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.ADDNEW.name().equals(status.name())) {
            getModel().setValue("question", null);
            getModel().setValue(FIELD_QUESTION, null);
            getModel().setValue("answer", null);
            getModel().setValue(FIELD_ANSWER, null);
            Markdown answerMarkDown = this.getControl("answermk");
            answerMarkDown.setText(null);
            this.setMarkDownModelType(answerMarkDown, "preview");

            // Read by afterBindData to keep the editor in preview after the refresh that follows
            // this reset.
            this.getView().getFormShowParameter().setCustomParam("resetqa_addnew", "true");
        } else {
            // 如果是查看或者编辑页面 则从数据库中重新加载
            Object fid = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            // The entity type comes from the view's entity id; if nothing is found for the key,
            // the fields keep their current values.
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(new Object[] {fid},
                EntityMetadataCache.getDataEntityType(this.getView().getEntityId()));
            DynamicObject currentDyObj = result.get(fid);
            if (currentDyObj != null) {
                getModel().setValue("question", currentDyObj.get("question"));
                getModel().setValue(FIELD_QUESTION, currentDyObj.get(FIELD_QUESTION));
                getModel().setValue("answer", currentDyObj.get("answer"));
                getModel().setValue(FIELD_ANSWER, currentDyObj.get(FIELD_ANSWER));
                Markdown answerMarkDown = this.getControl("answermk");
                // The editor text is reset to the reloaded answer_tag, replacing any unsaved
                // edits.
                answerMarkDown.setText(currentDyObj.getString(FIELD_ANSWER));
            }
        }
    }

}
