// Stand-in for the host platform: files uploaded to a control: their temporary urls and names; cancelling refuses
// them with a message.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final Object[] names;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls, Object[] names) {
        super(source);
        this.urls = urls;
        this.names = names;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }
}
