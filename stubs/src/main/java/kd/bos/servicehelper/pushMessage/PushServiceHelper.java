// Stand-in for the host platform: pushes a message to an open root page, which records it.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class PushServiceHelper {

    public static void push(PushMessage message) {
        IFormView view = SessionManager.getCurrent().getView(message.getPageId());
        if (view == null) {
            view = SessionManager.getCurrent().getRootView();
        }
        ((FormView) view).record("pushed", message.getContent());
    }
}
