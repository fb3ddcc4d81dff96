// Stand-in for the host platform: the languages; the stand-in runs in Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }
}
