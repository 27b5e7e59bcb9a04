/*
 * Reads one mpdm_paramset row by key and returns its value as an int.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数设置（mpdm_paramset）读取
 */
public class PdmParamSetHelper {

    /**
     * 参数的整数值，未设置时为 0
     */
    public static int getIntParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("mpdm_paramset", "value", new QFilter("key", "=", key).toArray());
        String value = param == null ? null : param.getString("value");
        // A missing row or a blank value gives 0. Surrounding spaces are trimmed, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
    }
}
