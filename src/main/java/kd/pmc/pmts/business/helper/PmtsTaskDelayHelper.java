/*
 * Schedules a task from its predecessor rows. calDateByPreTask turns each row's relation and delay
 * into a candidate start, keeps the latest, and adds the planned duration. setSubTaskData then
 * lays the task's sections end to end from that start. Durations and delays are in days, converted
 * to milliseconds through PmtsTaskValueHelper.getUnit.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 任务前置关系推算计划日期
 */
public class PmtsTaskDelayHelper {

    /**
     * 按前置任务行推算计划开始、完成时间（planstartdate、planenddate），无可推算的行时为空。
     * 关系：FS 前置完成+延迟=开始；SS 前置开始+延迟=开始；FF 前置完成+延迟=完成；SF 前置开始+延迟=完成。
     * 取最晚的开始时间；行上的前置任务是 task 时用 task 的当前值。
     */
    public static Map<String, Date> calDateByPreTask(DynamicObjectCollection preRows, BigDecimal plantime, DynamicObject task) {
        BigDecimal day = PmtsTaskValueHelper.getUnit(null);
        // Fractions of a day are multiplied out to milliseconds and then truncated by longValue.
        long duration = plantime.multiply(day).longValue();
        Long start = null;
        for (DynamicObject row : preRows) {
            DynamicObject preTask = row.getDynamicObject("prepositiontask");
            String relation = row.getString("taskrelation");
            if (preTask == null || StringUtils.isBlank(relation)) {
                continue;
            }
            // Substituting the caller's task makes its in-memory dates win over the reference held
            // on the row.
            if (task != null && Objects.equals(preTask.getPkValue(), task.getPkValue())) {
                preTask = task;
            }
            // 首字母：前置任务的完成(F)或开始(S)；次字母：推出本任务的完成(F)或开始(S)
            Date preDate = preTask.getDate(relation.charAt(0) == 'F' ? "planenddate" : "planstartdate");
            if (preDate == null) {
                continue;
            }
            long time = preDate.getTime() + row.getBigDecimal("predelayed").multiply(day).longValue();
            if (relation.endsWith("F")) {
                // For a finish-type relation the derived time is a finish, so the duration is
                // subtracted to get a start. A predecessor ending on day 10 with FF, delay 2 and
                // plantime 3 gives a start on day 9.
                time -= duration;
            }
            // The latest candidate wins, so the start satisfies every usable predecessor row.
            if (start == null || time > start) {
                start = time;
            }
        }
        Map<String, Date> dates = new HashMap<>(2);
        if (start != null) {
            dates.put("planstartdate", new Date(start));
            dates.put("planenddate", new Date(start + duration));
        }
        return dates;
    }

    /**
     * 分段时间从计划开始时间起首尾相接，每段按其分段计划工期（天）
     */
    public static void setSubTaskData(DynamicObject task, Map<String, Date> dates) {
        BigDecimal day = PmtsTaskValueHelper.getUnit(null);
        // dates must hold planstartdate whenever the task has sections.
        Date start = dates.get("planstartdate");
        for (DynamicObject section : task.getDynamicObjectCollection("subsectionentry")) {
            // Each section starts where the previous one ended, so from day 0, sections of 2 and 3
            // days span 0–2 and 2–5.
            Date end = new Date(start.getTime() + section.getBigDecimal("subplantime").multiply(day).longValue());
            section.set("subplanstartdate", start);
            section.set("subsubplanenddate", end);
            start = end;
        }
    }
}
