/*
 * Stand-in for the platform (kd.bos): a condition on a property path ("status",
 * "createorg.number", "entryentity.material"), with operators =, !=, >, in and not in.
 * and/or join another filter to this one, left to right, and return this one. The ORM
 * engine tests it against a record, giving the values a path has there (one per entry row where
 * the path runs through an entry that is not fixed to one row).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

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
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Adds every property path this filter and its joined filters name. */
    public void collectProperties(List<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /** Tests the filter; the resolver gives the values of a property path. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(List<Object> candidates) {
        for (Object candidate : candidates) {
            if (compare(normalize(candidate))) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object field) {
        switch (cp) {
            case "=":
                return same(field, normalize(value));
            case "!=":
                return !same(field, normalize(value));
            case ">":
                Integer order = order(field, normalize(value));
                return order != null && order > 0;
            case "in":
                return values().stream().anyMatch(v -> same(field, normalize(v)));
            case "not in":
                return values().stream().noneMatch(v -> same(field, normalize(v)));
            default:
                // This stub throws for any operator other than =, !=, >, in and not in (such as <,
                // >= or like), which the platform's QFilter accepts.
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** A record compares by its id, a multi-language text by its text. */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        Integer order = order(a, b);
        return order != null ? order == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    /** The order of two values of one kind (numbers, also numbers in text; dates; texts), else null. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String || a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }
}
