// Stand-in for the host platform: the languages enabled in the account: every language of the stand-in, the default
// one first marked as default.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            EnabledLang enabledLang = new EnabledLang(lang.name(), lang == Lang.zh_CN ? "简体中文" : "English");
            enabledLang.setIsDefault(lang == Lang.defaultLang());
            langs.add(enabledLang);
        }
        return langs;
    }
}
