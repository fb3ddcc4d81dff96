// Stand-in for the host platform: a label with its text; it may be clicked.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }
}
