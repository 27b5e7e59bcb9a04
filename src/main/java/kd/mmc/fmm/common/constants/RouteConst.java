package kd.mmc.fmm.common.constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @program: mmc.fmm
 * @description: 工艺路线引入缓存
 **/
public class RouteConst {
    /** 工序编码/名称 -> 工序描述 */
    public static final Map<String, Object> operatDescMap = new HashMap<>(16);
    /** 工序控制策略编码/名称 -> 加工模式 */
    public static final Map<String, Object> machTypeMap = new HashMap<>(16);
    /** 物料编码/名称 -> 基本单位 */
    public static final Map<String, Object> materialUnitMap = new HashMap<>(16);
    /** 工作中心编码/名称 -> 工序活动 */
    public static final Map<String, Object> operatActiveMap = new HashMap<>(16);
    /** 字段 -> 引入列（编码或名称） */
    public static final Map<String, Set<String>> columnMap = new HashMap<>(16);
    /** 工艺路线版本 */
    public static final Map<String, Object> routeVerMap = new HashMap<>(16);
    /** 已存在的工艺路线 */
    public static final Map<String, List<String>> existRoute = new HashMap<>(16);
    /** 已存在工程变更记录的工艺路线 */
    public static final Map<String, List<String>> existEcnRoute = new HashMap<>(16);
}
