// Stand-in for the host platform: the edit of a combo field with its items (set by plug-ins, else the metadata's).
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> comboItems) {
        StringBuilder text = new StringBuilder();
        for (ComboItem item : comboItems) {
            text.append(text.length() == 0 ? "" : ", ").append(item.getValue()).append('=').append(item.getCaption());
        }
        record("comboItems", text.toString());
    }
}
