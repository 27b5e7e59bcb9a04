package kd.mmc.fmm.common.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * @program: mmc.fmm
 * @description: 制造BOM引入缓存
 **/
public class MFTBOMConst {
    /** 物料 */
    public static final Map<String, Object> matMap = new HashMap<>(16);
    /** BOM版本 */
    public static final Map<String, Object> bomVerMap = new HashMap<>(16);
    /** BOM */
    public static final Map<String, Object> bomMap = new HashMap<>(16);
    /** BOM类型 */
    public static final Map<String, Object> bomTypeMap = new HashMap<>(16);
    /** 物料生产信息 */
    public static final Map<String, Object> matInfoNumMap = new HashMap<>(16);
}
