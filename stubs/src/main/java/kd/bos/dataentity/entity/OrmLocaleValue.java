// Stand-in for the host platform: the stored value of a multilingual field.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    @Override
    public String getLocaleValue() {
        return LocaleString.localeValue(this);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
