// Stand-in for the host platform: the edit control of a field; its caption is the field's name.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public LocaleString getDisplayName() {
        String name = getMeta().getString("name");
        return new LocaleString(name == null ? getKey() : name);
    }
}
