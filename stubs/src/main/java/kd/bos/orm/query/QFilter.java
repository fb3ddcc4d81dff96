// Stand-in for the host platform: a query condition, evaluated on data entities. A property may be a dotted
// path through basedata (group.number) and entries (segmententity.seq: any row matches); a basedata compares by
// its key, a multilingual text by its text. Operators: =, !=, >, <, >=, <=, like, not like, in, not in, is null,
// is not null; and/or are applied left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether every filter holds for the data entity; null filters are passed over. */
    public static boolean matches(DynamicObject object, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> found = values(object, property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        boolean negative = cp.startsWith("not ") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null");
        for (Object actual : found) {
            boolean hit = compare(actual);
            if (negative != hit) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        if (actual == null && cp.matches("[<>]=?")) {
            return false; // as in SQL, an empty value is neither less nor greater than anything
        }
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(actual, value);
            case ">":
                return order(actual, value) > 0;
            case "<":
                return order(actual, value) < 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<=":
                return order(actual, value) <= 0;
            case "like":
            case "not like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "in":
            case "not in":
                for (Object candidate : list(value)) {
                    if (same(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual);
            default:
                throw new IllegalArgumentException("Unknown compare operator: " + cp);
        }
    }

    /** The values at the dotted path; entry rows each give their own value. */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    Object child = ((DynamicObject) item).get(segment);
                    if (child instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) child);
                    } else {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object item : current) {
            result.add(plain(item));
        }
        return result;
    }

    /** A basedata as its key, a multilingual text as its text. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static List<Object> list(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else {
            result.add(value);
        }
        return result;
    }

    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
