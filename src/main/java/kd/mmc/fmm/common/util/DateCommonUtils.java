package kd.mmc.fmm.common.util;

import java.util.Date;

/**
 * @program: mmc.fmm
 * @description: 日期工具
 **/
public class DateCommonUtils {

    /**
     * 两个时间区间是否重叠（含端点）；开始或结束为空时该端不限
     * @param start1 区间1开始
     * @param end1 区间1结束
     * @param start2 区间2开始
     * @param end2 区间2结束
     * @return 重叠返回true
     */
    public static boolean DateIsUnion(Date start1, Date end1, Date start2, Date end2) {
        // Endpoints are inclusive: end1 equal to start2 counts as an overlap. A null bound is
        // open, so two ranges with all nulls always overlap.
        return (start1 == null || end2 == null || !start1.after(end2))
                && (start2 == null || end1 == null || !start2.after(end1));
    }
}
