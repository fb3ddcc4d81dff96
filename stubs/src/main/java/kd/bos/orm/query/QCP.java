// Stand-in for the host platform: the compare operators of QFilter.
package kd.bos.orm.query;

/**
 * Unlike the platform's QCP, only three operators have constants here; the others are passed to
 * QFilter as plain strings.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
}
