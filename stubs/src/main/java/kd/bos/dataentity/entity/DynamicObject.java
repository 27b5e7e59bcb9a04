/*
 * Stand-in for the platform (kd.bos): a record, entry row or query row. Every property of its
 * type is present with a default; values are converted to the property's kind when set; a
 * reference holds the referenced record. Names may be dotted paths through references; a name
 * that the type has as it is (query rows) wins. Unknown names throw.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    /** Decimal fields keep the scale of their column, as loaded records do. */
    public static final int DECIMAL_SCALE = 10;

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getPropertyList().size()];
        for (DynamicProperty property : type.getPropertyList()) {
            values[property.getOrdinal()] = defaultValue(property);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty id = type.getProperty("id");
        return id == null ? null : values[id.getOrdinal()];
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return values[property.getOrdinal()];
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head == null) {
                return null;
            } else if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            } else if (head instanceof OrmLocaleValue) {
                return ((OrmLocaleValue) head).get(rest);
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        values[property.getOrdinal()] = convert(property, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static Object defaultValue(DynamicProperty property) {
        switch (property.getKind()) {
            case "id":
                return 0L;
            case "seq":
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "text":
                return "";
            case "multilang":
                return new OrmLocaleValue();
            case "decimal":
                return BigDecimal.ZERO.setScale(DECIMAL_SCALE);
            case "boolean":
                return Boolean.FALSE;
            case "entry":
                return new DynamicObjectCollection(property.getItemType());
            default:
                return null;
        }
    }

    /** Converts a value to the kind of the property it is set on. */
    public static Object convert(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            long id = new BigDecimal(value.toString().trim()).longValue();
            return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, property.getKind());
        }
        String kind = property.getKind();
        boolean textual = "text".equals(kind) || "multilang".equals(kind) || "any".equals(kind);
        if (value == null || !textual && value.toString().trim().isEmpty()) {
            return defaultValue(property);
        }
        switch (kind) {
            case "id":
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "seq":
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "text":
                return value instanceof String ? value : String.valueOf(value);
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "decimal":
                return new BigDecimal(value.toString().trim()).setScale(DECIMAL_SCALE, RoundingMode.HALF_UP);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /** Dates may come as a Date, epoch milliseconds, or text yyyy-MM-dd[ HH:mm:ss]. */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
