/*
 * Runs the first step of the QA workbook import. An attachment upload stores the file's URL, name
 * and size in the page cache. The next button, once those are present with a positive size, opens
 * the configuration page as a modal form, passing them along with formId, useOrg and groupId from
 * this form's own show parameters. On close it refreshes the parent view.
 */
package kd.ai.km.base.qa;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;

import org.apache.commons.lang.StringUtils;

/**
 * 点击上传上传文件时, 设置文件基本信息, 在点击下一步, 如果有文件, 则弹出配置子页面
 *
 * @description: QA 类型的 excel 导入功能
 */
public class ImportQaPlugin extends AbstractBasePlugIn implements UploadListener {
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    private static final String BTN_NEXT = "buttonnext";
    private static final String SYSTEM_TYPE = "ai-km";
    /**
     * These keys name the page-cache entries here and the custom parameters of the configuration
     * page, which reads them back through the same constants.
     */
    public static final String FILE_URL= "fileUrl";
    public static final String FILE_NAME= "fileName";
    public static final String FILE_SIZE = "fileSize";
    private static final String AIKM_KNL_QA_IMPORT_CONFIG = "aikm_knl_qa_import_config";

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENT_PANEL);
        attachmentPanel.addUploadListener(this);
        Button button = this.getControl(BTN_NEXT);
        button.addClickListener(this);
    }

    /**
     * 设置文件信息
     *
     * @param evt 事件
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] attachmentInfos = evt.getUrls();
        if (null == attachmentInfos || attachmentInfos.length == 0) {
            // An event with no files is cancelled and nothing is cached.
            evt.setCancel(true);
            return;
        }
        // Each element of the upload URLs array is a map of file attributes; one without "url",
        // "name" or "size" is refused.
        Map<String, Object> fileInfo = (Map<String, Object>)attachmentInfos[0];
        if (!fileInfo.containsKey("url") || !fileInfo.containsKey("name") || fileInfo.get("size") == null) {
            evt.setCancel(true);
            evt.setCancelMsg(ResManager.loadKDString("未获取到完整的文件信息，请检查上传文件并重新上传。", "ImportQaPlugin_0", SYSTEM_TYPE));
            return;
        }
        Map<String, String> map = new HashMap<>(4);
        map.put(FILE_URL, (String)fileInfo.get("url"));
        map.put(FILE_NAME, (String)fileInfo.get("name"));
        // The string form of "size" is later parsed with Integer.parseInt.
        map.put(FILE_SIZE, fileInfo.get("size").toString());
        // Writing the map replaces the three entries, so a later upload overrides the earlier file
        // before next is clicked.
        getPageCache().put(map);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button)source;
            if (BTN_NEXT.equals(button.getKey())) {
                // The config page opens only when checkFileInfo passes; otherwise only a
                // notification is shown.
                if (!checkFileInfo()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先上传文件。", "ImportQaPlugin_1", SYSTEM_TYPE));
                } else {
                    showConfigForm();
                }
            }
        }
    }

    private void showConfigForm() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam(FILE_URL, getPageCache().get(FILE_URL));
        showParameter.setCustomParam(FILE_NAME, getPageCache().get(FILE_NAME));
        // The size is passed as an Integer because the configuration page unboxes it with an
        // Integer cast.
        showParameter.setCustomParam(FILE_SIZE, Integer.parseInt(getPageCache().get(FILE_SIZE)));
        // These three values are only forwarded; the configuration page uses them when saving.
        showParameter.setCustomParam("formId", formShowParameter.getCustomParam("formId"));
        showParameter.setCustomParam("useOrg", formShowParameter.getCustomParam("useOrg"));
        showParameter.setCustomParam("groupId", formShowParameter.getCustomParam("groupId"));
        showParameter.setFormId(AIKM_KNL_QA_IMPORT_CONFIG);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验文件是否上传
     *
     * @return true 通过
     */
    private boolean checkFileInfo() {
        String fileUrl = getPageCache().get(FILE_URL);
        String fileName = getPageCache().get(FILE_NAME);
        String fileSize = getPageCache().get(FILE_SIZE);
        // A blank size means no upload has been stored; a size of zero or less, or a blank name or
        // URL, also fails the check.
        if (StringUtils.isBlank(fileSize)) {
            return false;
        }
        int size = Integer.parseInt(fileSize);
        return size > 0 && !StringUtils.isBlank(fileName) && !StringUtils.isBlank(fileUrl);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Refreshes the parent on close and sends its actions through this view so the refresh
        // reaches the client.
        IFormView parentView = this.getView().getParentView();
        parentView.updateView();
        this.getView().sendFormAction(parentView);
    }
}
