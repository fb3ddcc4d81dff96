// Stand-in for the host platform: a text per language, keyed by the language name (zh_CN, en_US).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    @Override
    public String getLocaleValue() {
        return localeValue(this);
    }

    /** The value in the current language, else in the default language, else any value. */
    static String localeValue(Map<String, String> map) {
        String value = map.get(RequestContext.get().getLang().name());
        if (value == null) {
            value = map.get("zh_CN");
        }
        if (value == null && !map.isEmpty()) {
            value = map.values().iterator().next();
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
