/*
 * Shows the result of a QA-generation run and lets the user jump to the generated QA list. When
 * the form is created it copies the values passed in its custom parameters into display fields,
 * and it shortens the knowledge names to a short summary with getSummary. Clicking the view button
 * looks for a list view of the knowledge-base entity, first the parent and then the grandparent,
 * and switches that view to its QA tab. If neither is that list, it opens a new list page for the
 * entity instead. In every path that gets past the blank-entity check, this form then closes.
 */
package kd.ai.km.management.genqa;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class KMGenQASuccessFormPlugin extends AbstractFormPlugin {

    private static final String SYSTEM = "ai-km";
    private static final String BTN_VIEW_QA = "btnok";
    // UI字段key
    private static final String PROP_KNL_NAME = "knlname";
    private static final String PROP_QUESTION_TYPE = "questiontype";
    private static final String PROP_CONTENT_FORMAT = "contentformat";
    private static final String PROP_QA_COUNT = "qacount";
    // 参数key
    private static final String PARAM_QA_COUNT = "qaCount";
    private static final String PARAM_KNL_NAMES = "knlNames";
    private static final String PARAM_QUESTION_TYPE = "questionType";
    private static final String PARAM_CONTENT_FORMAT = "contentFormat";
    private static final String PARAM_KM_ENTITY_NUMBER = "kmEntityNumber";
    private static final String PARAM_QA_ENTITY_NUMBER = "qaEntityNumber";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_VIEW_QA});
    }

    /**
     * Fields are filled only when qaCount was passed. Question type and content format are then
     * set even if their keys are missing, so they get null. The knowledge-name field is set only
     * when knlNames is present.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.containsKey(PARAM_QA_COUNT)) {
            this.getModel().setValue(PROP_QA_COUNT, customParams.get(PARAM_QA_COUNT));
            if (customParams.containsKey(PARAM_KNL_NAMES)) {
                // knlNames is expected to be a List of String; it is reduced to a summary of at
                // most about 30 characters.
                this.getModel().setValue(PROP_KNL_NAME, getSummary((List<String>) customParams.get(PARAM_KNL_NAMES)));
            }
            this.getModel().setValue(PROP_QUESTION_TYPE, customParams.get(PARAM_QUESTION_TYPE));
            this.getModel().setValue(PROP_CONTENT_FORMAT, customParams.get(PARAM_CONTENT_FORMAT));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到生成信息。", "KMGenQASuccessFormPlugin_0", SYSTEM));
        }
    }

    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();

        if (BTN_VIEW_QA.equals(key)) {
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            final Object kmEntityNumber = customParams.get(PARAM_KM_ENTITY_NUMBER);
            // A missing or blank entity number stops here with a tip and leaves the form open.
            if (StringUtils.isBlank(kmEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("未获取到知识库信息。", "KMGenQASuccessFormPlugin_1", SYSTEM));
                return;
            }

            final IFormView parentView = this.getView().getParentView();
            // The parent is reused only if it is a list view showing the same entity. Its "tabap"
            // tab container is switched to "tabqa", and sendFormAction sends that change to the
            // parent before this form closes.
            if (parentView instanceof IListView && kmEntityNumber.equals(((ListShowParameter) parentView.getFormShowParameter()).getBillFormId())) {
                final Tab tab = (Tab) parentView.getControl("tabap");
                tab.activeTab("tabqa");
                this.getView().sendFormAction(parentView);
                this.getView().close();
                return;
            }

            // The grandparent is checked the same way, but it is also activated because it is not
            // the page currently in front.
            final IFormView grandParentView = parentView.getParentView();
            if (grandParentView instanceof IListView && kmEntityNumber.equals(((ListShowParameter) grandParentView.getFormShowParameter()).getBillFormId())) {
                grandParentView.activate();
                final Tab tab = (Tab) grandParentView.getControl("tabap");
                tab.activeTab("tabqa");
                this.getView().sendFormAction(grandParentView);
                this.getView().close();
                return;
            }

            // 没有找到，打开新界面
            final ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(kmEntityNumber.toString());
            // The new list is told through this parameter to show its QA list.
            lsp.setCustomParam("showQAList", "true");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parentView.showForm(lsp);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * Joins names with "、" while the running length stays within 30 characters. If all names fit,
     * it returns them with no suffix. Otherwise it appends as much of the next name as fits, then
     * the "…等N个文档" suffix. Example with three 12-character names: 12, then 12+13=25, then the
     * third would give 38 and stops. Available is 30-25-1-6=-2, so no part of the third name is
     * added, and the result is 25+6=31 characters. The 30 limit is therefore not a hard cap. A
     * null or empty list gives "".
     */
    public static String getSummary(List<String> knlNames) {
        if (knlNames == null || knlNames.isEmpty()) {
            return "";
        }

        final int maxLen = 30;
        final int totalDocs = knlNames.size();
        final String suffix = String.format(ResManager.loadKDString("…等%s个文档", "KMGenQASuccessFormPlugin_2", SYSTEM), totalDocs);
        final int suffixLen = suffix.length();

        final StringBuilder sb = new StringBuilder();
        int i = 0;

        // 完整拼接阶段
        for (; i < totalDocs; i++) {
            String fileName = knlNames.get(i);
            String toAdd = sb.length() == 0 ? fileName : "、" + fileName;
            // Lengths are Java char counts, so each Chinese character counts as 1.
            if (sb.length() + toAdd.length() > maxLen) break;
            sb.append(toAdd);
        }

        if (i == totalDocs) return sb.toString(); // 全部放得下

        // 分配最后一个文件 + 省略统计
        int currentLen = sb.length();
        String separator = sb.length() == 0 ? "" : "、";
        int available = maxLen - currentLen - separator.length() - suffixLen;

        if (available > 0) {  // 只要有空间就追加首部（即使负数长度也无输出）
            String fileName = knlNames.get(i);
            // available is at least 1 here, so at least the first character of the next name is
            // kept.
            String partial = fileName.substring(0, Math.min(available, fileName.length()));
            sb.append(separator).append(partial);
        }
        sb.append(suffix);

        return sb.toString();
    }
}
