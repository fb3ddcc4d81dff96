// Stand-in for the host platform: a markdown editor: its text and mode (edit or preview).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public static final String Preview = "preview";
    public static final String Edit = "edit";
    private String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
        record("text", this.text);
    }

    public String getText() {
        return text;
    }

    public void setModelType(String modelType) {
        record("mode", modelType);
    }
}
