// Stand-in for the host platform: an attachment panel; it takes uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }
}
