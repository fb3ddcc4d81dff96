// Stand-in for the host platform: an icon (vector graphic) that may be clicked.
package kd.bos.form.control;

public class Vector extends Control {
}
