// Stand-in for the host platform: a language enabled in the account: its number (zh_CN ..), name and whether it is
// the default one.
package kd.bos.inte.api;

public class EnabledLang {
    public String number;
    public String name;
    public boolean isDefault;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
