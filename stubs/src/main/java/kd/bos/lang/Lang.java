// Stand-in for the host platform: the languages; the stand-in runs in Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang defaultLang() {
        return zh_CN;
    }
}
