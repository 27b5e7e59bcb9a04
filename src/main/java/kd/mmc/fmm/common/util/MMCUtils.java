/*
 * Provides null-tolerant readers for DynamicObject properties. Every typed getter goes through
 * getDynamicObjectData, which first checks the entity type's property list. An absent object or an
 * unknown key therefore yields a default instead of a lookup on a missing property.
 */
package kd.mmc.fmm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @program: mmc.fmm
 * @description: 数据包取值工具（空对象、无此属性时返回缺省值）
 **/
public class MMCUtils {

    /**
     * 取属性值
     * @param obj 数据包，可为空
     * @param key 属性名
     * @return 属性值；数据包为空或无此属性时为null
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null || !obj.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        return obj.get(key);
    }

    /**
     * 取文本值，无值时为""
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return getDynamicObjectStringData(obj, key, "");
    }

    /**
     * 取文本值，无值时为缺省值
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        // An empty string is treated like null and replaced by the default.
        String value = getDynamicObjectData(obj, key) == null ? null : obj.getString(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * 取基础资料值，不是数据包时为null
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 取布尔值，无值时为false
     */
    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // getBoolean is reached only when the property exists and its value is non-null.
        return getDynamicObjectData(obj, key) != null && obj.getBoolean(key);
    }

    /**
     * 取数值，无值时为0
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String key) {
        BigDecimal value = getDynamicObjectData(obj, key) == null ? null : obj.getBigDecimal(key);
        // A null number becomes BigDecimal.ZERO, so callers can compare without null checks.
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 取主键，数据包为空时为0
     */
    public static long getDynamicObjectPK(DynamicObject obj) {
        // A null primary key also gives 0; otherwise the key is cast to Long.
        return obj == null || obj.getPkValue() == null ? 0L : (Long) obj.getPkValue();
    }
}
