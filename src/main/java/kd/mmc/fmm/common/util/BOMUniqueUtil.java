/*
 * Provides helpers for BOM component checks. repeatEntryValidate groups component rows by a key
 * built from the BOM type's check dimensions and reports an earlier row with the same key, and
 * buildErrorMessageInfo turns such a row into a warning or a blocking message. Both split the
 * dimension string the same way through getDimensionFields, and the version-rule methods read and
 * compare versionrule references.
 */
package kd.mmc.fmm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @program: mmc.fmm
 * @description: BOM组件唯一性校验及版本规则工具
 **/
public class BOMUniqueUtil {

    /** 未设置校验维度时按组件编码校验 */
    private static final String DEFAULT_DIMENSION = "entrymaterialid";

    /**
     * 组件重复校验：按校验维度取值分组记录当前分录
     * @param verifyDimension BOM类型的重复校验维度（逗号分隔的分录字段）
     * @param cache 同一BOM各分录的维度缓存
     * @param entry 组件分录
     * @return 维度取值相同的先前分录，无则为null
     */
    public static DynamicObject repeatEntryValidate(String verifyDimension, Map<String, List<DynamicObject>> cache, DynamicObject entry) {
        StringJoiner key = new StringJoiner("|");
        for (String field : getDimensionFields(verifyDimension)) {
            // A field missing from the entry gives null and adds an empty part, so such fields
            // never tell rows apart.
            Object value = MMCUtils.getDynamicObjectData(entry, field);
            // Base-data values join by primary key and plain values by their text. With the
            // default dimension, a material with pk 100 gives the key 100.
            key.add(value instanceof DynamicObject ? String.valueOf(MMCUtils.getDynamicObjectPK((DynamicObject) value)) : (value == null ? "" : entry.getString(field)));
        }
        // The cache must be one per BOM and reused for all its rows. The first row with a key gets
        // null, and every later row gets that first row back.
        List<DynamicObject> rows = cache.computeIfAbsent(key.toString(), k -> new ArrayList<>(4));
        DynamicObject repeatRow = rows.isEmpty() ? null : rows.get(0);
        rows.add(entry);
        return repeatRow;
    }

    /**
     * 组件重复提示信息
     * @param verifyDimension 重复校验维度
     * @param entry 重复的组件分录
     * @param checkRepeat 重复校验口径：B 警告，C 禁止
     * @return 提示信息
     */
    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry, String checkRepeat) {
        String[] fields = getDimensionFields(verifyDimension);
        StringJoiner values = new StringJoiner("，");
        for (String field : fields) {
            Object value = MMCUtils.getDynamicObjectData(entry, field);
            // Base data is shown by its number, and null shows as empty text.
            values.add(value instanceof DynamicObject ? MMCUtils.getDynamicObjectStringData((DynamicObject) value, "number") : (value == null ? "" : entry.getString(field)));
        }
        Object[] args = {entry.getString("seq"), String.join(",", fields), values.toString()};
        // Only C picks the message asking for a change; any other value, including null, gives the
        // plain notice.
        return "C".equals(checkRepeat)
                ? ResManager.loadKDString("组件第%1$s行：校验维度“%2$s”的值“%3$s”与其他组件重复，请修改。", "BOMUniqueUtil_1", "mmc-fmm-opplugin", args)
                : ResManager.loadKDString("组件第%1$s行：校验维度“%2$s”的值“%3$s”与其他组件重复。", "BOMUniqueUtil_0", "mmc-fmm-opplugin", args);
    }

    /**
     * BOM类型的默认版本规则
     */
    public static DynamicObject getBomTypeDefVersionRule(DynamicObject type) {
        return MMCUtils.getDynamicObjectDynamicObjectData(type, "versionrule");
    }

    /**
     * BOM版本的版本规则
     */
    public static DynamicObject getVersionRule(DynamicObject version) {
        return MMCUtils.getDynamicObjectDynamicObjectData(version, "versionrule");
    }

    /**
     * 版本的版本规则与给定规则是否一致；任一规则为空时视为一致
     */
    public static boolean checkIsSameRule(DynamicObject rule, DynamicObject version) {
        DynamicObject versionRule = getVersionRule(version);
        // Rules match by primary key, and a missing rule on either side counts as a match.
        return rule == null || versionRule == null || MMCUtils.getDynamicObjectPK(rule) == MMCUtils.getDynamicObjectPK(versionRule);
    }

    private static String[] getDimensionFields(String verifyDimension) {
        // Blank input falls back to entrymaterialid. Otherwise commas split the string and the
        // spaces around them are dropped, so " a , b" becomes a and b.
        return StringUtils.isBlank(verifyDimension) ? new String[]{DEFAULT_DIMENSION} : verifyDimension.trim().split("\\s*,\\s*");
    }
}
