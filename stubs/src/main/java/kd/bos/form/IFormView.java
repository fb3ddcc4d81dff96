// Stand-in for the host platform: an open form as its plug-ins see it (kd.bos.mvc.form.FormView does the work).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void close();

    void activate();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String title, String message, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showLoading(LocaleString text);

    void hideLoading();

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void invokeOperation(String operateKey);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void cacheFormShowParameter();

    Object getActionResult();

    void openUrl(String url);
}
