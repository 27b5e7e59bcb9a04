/*
 * Validates work-shift documents by operation key. On save or submit, checkData walks each
 * document's scheme entries. An empty scheme list, or a scheme with no time slots, is an error.
 * Otherwise getRepeatRow looks for zero-length or overlapping slots within the scheme, and
 * checkSchemeRepeat compares the scheme against later-numbered schemes that have the same number
 * of slots. On delete, the entry ids of all scheme entries in the batch go into one query for
 * daily-plan tasks that reference them. Each hit is reported against the document whose primary
 * key equals the returned fid. Other operation keys are not checked.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工作时间段方案校验器：保存/提交时校验时间段，删除时校验是否被任务引用
 */
public class IndustryTimeRelValidator extends AbstractValidator {

    /**
     * 校验数据对象标准，例如必录字段
     */
    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("save".equals(operate) || "submit".equals(operate)) {
            // The index i is passed down so that every error from checkData attaches to
            // dataEntities[i].
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject workShift = this.dataEntities[i].getDataEntity();// 获取当前保存信息
                // 获取时间段方案信息
                DynamicObjectCollection schemeCols = workShift.getDynamicObjectCollection("schemeentry");
                checkData(i, schemeCols);
            }
        } else if ("delete".equals(operate)) {
            Set<Object> schemeEntryids = new HashSet<>(16);
            // Maps each document's primary key to its ExtendedDataEntity, so query rows carrying
            // the scheme's fid can be routed back to their document.
            Map<Object, ExtendedDataEntity> workShifts = new HashMap<>(this.dataEntities.length);
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject workShift = this.dataEntities[i].getDataEntity();// 获取当前删除信息
                workShifts.put(workShift.getPkValue(), this.dataEntities[i]);
                // 获取时间段方案信息
                DynamicObjectCollection schemeCols = workShift.getDynamicObjectCollection("schemeentry");
                for (DynamicObject schemeEntry : schemeCols) {
                    schemeEntryids.add(schemeEntry.getPkValue());
                }
            }
            // Skipping the query when there are no scheme entries avoids building an empty IN
            // clause.
            if (schemeEntryids.size() > 0) {
                SqlBuilder sql = new SqlBuilder();
                // Scheme entries join to daily-plan entries through ftimeslotproid and then to the
                // plan header for the task name. distinct keeps one row per scheme, name and task
                // even if several plan rows reference it.
                sql.append("select distinct s.fid,s.fschemename,h.ftaskname \r\n");
                sql.append("from t_fmm_schemeentry s ");
                sql.append("inner join t_sfc_dpentry_plan p on p.ftimeslotproid = s.fentryid ");
                sql.append("inner join t_sfc_dailyplan_new h on p.fid = h.fid ");
                sql.append("where ");
                sql.appendIn("s.fentryid", schemeEntryids.toArray());
                // try-with-resources closes the DataSet after iteration; the query runs on the
                // "scm" route.
                try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), sql)) {
                    Object fid;
                    Object schemename;
                    Object taskname;
                    for (Row row : dataSet) {
                        fid = row.get("fid");
                        schemename = row.get("fschemename");
                        taskname = row.get("ftaskname");
                        // One message per returned row, so a scheme referenced by several tasks
                        // produces several messages.
                        this.addErrorMessage(workShifts.get(fid),
                            String.format(ResManager.loadKDString("时间段方案第%1$s被任务%2$s引用，不允许删除。", "IndustryTimeRelValidator_11",
                                "mmc-fmm-opplugin", new Object[0]), schemename, taskname));
                    }
                }
            }
        }
    }

    private void checkData(int i, DynamicObjectCollection schemeCols) {
        if (schemeCols != null && schemeCols.size() > 0) {
            for (DynamicObject schemeCol : schemeCols) {
                int seq = schemeCol.getInt("seq");
                Object schemeName = schemeCol.get("schemename");

                DynamicObjectCollection subentrys = schemeCol.getDynamicObjectCollection("subentry");// 获取时间段信息
                int entrySize = subentrys.size();
                // 如果时间段信息为空
                if (null == subentrys || entrySize <= 0) {
                    this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("时间段方案第%1$s行对应时间段信息为空。",
                            "IndustryTimeRelValidator_6", "mmc-fmm-opplugin", new Object[0]), seq));
                    // The overlap and duplicate checks below run only for schemes that have slots.
                    continue;
                }
                // 对工作时间段内的时间是否重叠进行校验
                getRepeatRow(subentrys, i, seq);
                // 对时间段方案内是否存在相同时间段方案进行校验
                checkSchemeRepeat(i, schemeCols, seq, schemeName, subentrys, entrySize);
            }
        } else {
            // Reached when the document's scheme collection is null or empty.
            this.addErrorMessage(this.dataEntities[i],
                ResManager.loadKDString("时间段方案分录不能为空。", "IndustryTimeRelValidator_7", "mmc-fmm-opplugin", new Object[0]));
        }
    }

    private void checkSchemeRepeat(int i, DynamicObjectCollection schemeCols, int seq, Object schemeName,
        DynamicObjectCollection subentrys, int entrySize) {
        // 遍历时间段方案是否存在相同
        List<DynamicObject> collect = schemeCols.stream().filter(schemeEntry -> {
            DynamicObjectCollection dynamicObjectCollection = schemeEntry.getDynamicObjectCollection("subentry");
            // Only schemes with a larger seq and the same non-zero slot count are compared, so
            // each pair of schemes is reported once, from the lower-numbered side.
            return (schemeEntry.getInt("seq") > seq && dynamicObjectCollection != null
                && dynamicObjectCollection.size() > 0 && dynamicObjectCollection.size() == entrySize);
        }).collect(Collectors.toList());
        if (collect == null || collect.isEmpty()) {
            return;
        }
        for (DynamicObject col : collect) {
            int repeatRowCont = 0;
            Object repeatSchemeName = col.get("schemename");
            DynamicObjectCollection repetSubentrys = col.getDynamicObjectCollection("subentry");
            int rworkStartTime;
            int rworkEndTime;
            int workStartTime;
            int workEndTime;
            for (DynamicObject repetSubentry : repetSubentrys) {
                // Times are parsed from their string form, so a non-numeric value throws
                // NumberFormatException.
                rworkStartTime = Integer.parseInt(repetSubentry.get("workstarttime").toString());
                rworkEndTime = Integer.parseInt(repetSubentry.get("workendtime").toString());
                for (DynamicObject subentry : subentrys) {
                    workStartTime = Integer.parseInt(subentry.get("workstarttime").toString());
                    workEndTime = Integer.parseInt(subentry.get("workendtime").toString());
                    // Counts every pair of slots with identical start and end, regardless of
                    // order. Example: scheme 1 has [8-12, 13-17] and scheme 2 has [13-17, 8-12];
                    // the count is 2, which equals entrySize, so an error is added.
                    if (workStartTime == rworkStartTime && workEndTime == rworkEndTime) {
                        repeatRowCont++;
                    }
                }
            }

            if (repeatRowCont == entrySize) {
                this.addErrorMessage(this.dataEntities[i],
                    String.format(ResManager.loadKDString("时间段方案%1$s与%2$s的时间段一致，不允许。",
                        "IndustryTimeRelValidator_8", "mmc-fmm-opplugin", new Object[0]), schemeName, repeatSchemeName));
            }
        }
    }

    /**
     * Compares each slot with every later slot in the same scheme and collects the seq of both
     * slots whenever they overlap. A single summary message is added per scheme.
     */
    private void getRepeatRow(DynamicObjectCollection col, int row, int schemeSeq) {
        List<Integer> repectList = new ArrayList<>();
        int seq;
        int seq1;
        int workStartTime;// 开始时间
        int workEndTime;// 结束时间
        int start;// 需要比较的开始时间
        int end;// 需要比较的结束时间
        boolean flag;
        boolean cross = false;// 当前时间段是否跨天，那么结束时间就可以进行重复时间点校验
        for (int i = 0; i < col.size(); i++) {
            DynamicObject entry = col.get(i);
            seq = entry.getInt("seq");
            workStartTime = Integer.parseInt(entry.get("workstarttime").toString());
            workEndTime = Integer.parseInt(entry.get("workendtime").toString());
            // 如果结束时间不为-1且结束时间和开始时间相等则报错（例如制订20点开始工作20点结束是没有意义），提醒用户制订方案时间
            if (workEndTime != -1 && workStartTime == workEndTime) {
                this.addErrorMessage(this.dataEntities[row],
                    String.format(ResManager.loadKDString(
                        "第%1$s行时间段方案分录对应第%2$s行时间段信息,工作时间不能为24小时！", "IndustryTimeRelValidator_9",
                        "mmc-fmm-opplugin", new Object[0]), schemeSeq, seq));
                return;
            }
            // j starts after i, so each unordered pair of slots is compared once.
            for (int j = i + 1; j < col.size(); j++) {
                DynamicObject obj = col.get(j);
                seq1 = obj.getInt("seq");
                start = Integer.parseInt(obj.get("workstarttime").toString());
                end = Integer.parseInt(obj.get("workendtime").toString());
                // With cross false, this is a closed-interval overlap test. Example: 8-12 against
                // 12-14 gives max 12 <= min 12, so touching endpoints count as overlap. 8-12
                // against 13-17 gives 13 <= 12, which is false.
                flag = compareDay1(false, cross, workStartTime, workEndTime, start, end);// 判断当前两天点是否有重复
                if (flag) {
                    repectList.add(seq);
                    repectList.add(seq1);
                }
                // 如果是跨天还需要进行第二天判断是否重叠
                // 第二天分为跨天和未跨天
                // 如果第二天跨天的话结束时间必然小于等于当天时间
                flag = compareDay2(false, cross, workStartTime, workEndTime, start, end);
                if (flag) {
                    repectList.add(seq);
                    repectList.add(seq1);
                }
            }
        }
        // The set drops seq numbers collected more than once; HashSet order means the listed seqs
        // are not guaranteed to be sorted.
        Set<Integer> set = new HashSet<>(repectList);
        repectList = new ArrayList<>(set);
        if (!repectList.isEmpty()) {
            this.addErrorMessage(this.dataEntities[row],
                String.format(
                    ResManager.loadKDString("第%1$s行时间段方案分录对应第%2$s行分录时间信息段有重叠！", "IndustryTimeRelValidator_10",
                        "mmc-fmm-opplugin", new Object[0]),
                    schemeSeq, repectList.toString()));
        }
    }

    /**
     * 第一天重复点
     */
    private boolean compareDay1(boolean isCrossDay, boolean cross, int workStartTime, int workEndTime, int start,
        int end) {
        // 同一天比较那么两天都不能跨天
        return !isCrossDay && !cross && (Math.max(workStartTime, start) <= Math.min(workEndTime, end));
    }

    /**
     * 第二天重复点
     */
    private boolean compareDay2(boolean isCrossDay, boolean cross, int workStartTime, int workEndTime, int start,
        int end) {
        // 第一天不跨天，第二天跨天，那么结束时间就可以进行重复时间点校验
        return !isCrossDay && cross && (workEndTime >= start || workStartTime <= end);
    }
}
