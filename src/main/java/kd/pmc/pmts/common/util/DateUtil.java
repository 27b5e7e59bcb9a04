/*
 * Moves a Date by a count of seconds, added to its timestamp as milliseconds.
 */
package kd.pmc.pmts.common.util;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 日期加上秒数
     */
    public static Date addSecond(Date date, long seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }
}
