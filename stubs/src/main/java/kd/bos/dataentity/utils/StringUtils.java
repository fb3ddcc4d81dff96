// Stand-in for the host platform: string checks that also take any object (its text is checked).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static String upperCase(String text) {
        return text == null ? null : text.toUpperCase();
    }

    public static String join(String[] parts, String separator) {
        return parts == null ? null : String.join(separator, parts);
    }
}
