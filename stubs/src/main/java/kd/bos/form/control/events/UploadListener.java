// Stand-in for the host platform: listens to the uploads of a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
