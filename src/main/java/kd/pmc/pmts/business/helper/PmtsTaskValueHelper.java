/*
 * Reads task data from pmts_task and pushes date changes down the successor chain.
 * startCalTaskDateDalayed walks postpositiontaskentry rows depth first, recomputes each successor
 * with PmtsTaskDelayHelper and saves those whose dates move. setTaskCollection keeps predecessor
 * tasks' successor rows in line with a task's own predecessor rows. getUnit supplies the day
 * length in milliseconds that all date arithmetic uses.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务取值与后续任务日期推算
 */
public class PmtsTaskValueHelper {

    /**
     * 一个工期单位（天）的毫秒数
     */
    public static BigDecimal getUnit(String unit) {
        // The result is 86,400,000 ms for any argument.
        return BigDecimal.valueOf(TimeUnit.DAYS.toMillis(1L));
    }

    /**
     * 库中该任务的完整数据
     */
    public static DynamicObject getDynamicObject(DynamicObject task) {
        // Loads the stored record by primary key, so later reads see all of its saved fields.
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmts_task");
    }

    /**
     * 项目中任务（不含 excludedTaskId，0 不排除）最早的计划开始时间，没有时为 null
     */
    public static Date queryDayOneDate(long projectId, long excludedTaskId) {
        QFilter filter = new QFilter("projectnum", "=", projectId);
        if (excludedTaskId != 0L) {
            filter.and(new QFilter("id", "!=", excludedTaskId));
        }
        // Rows with no planstartdate are skipped, and a project with no such rows gives null.
        return QueryServiceHelper.query("pmts_task", "planstartdate", filter.toArray()).stream()
                .map(row -> row.getDate("planstartdate")).filter(Objects::nonNull).min(Date::compareTo).orElse(null);
    }

    /**
     * 沿后置任务逐级重算计划日期，日期变化的后置任务保存并继续向后推算（每个任务一次）。pageId 不使用。
     */
    public static void startCalTaskDateDalayed(DynamicObject task, String pageId) {
        Set<Object> visited = new HashSet<>();
        // Seeding the start task as visited keeps it from being recomputed if the chain loops back
        // to it.
        visited.add(task.getPkValue());
        calPostTaskDate(task, visited);
    }

    private static void calPostTaskDate(DynamicObject task, Set<Object> visited) {
        for (DynamicObject row : task.getDynamicObjectCollection("postpositiontaskentry")) {
            DynamicObject postTask = row.getDynamicObject("postpositiontask");
            // When add returns false, the successor was already handled. Each task is therefore
            // recomputed at most once per run, at its first reach, and a cycle cannot recurse
            // forever.
            if (postTask == null || !visited.add(postTask.getPkValue())) {
                continue;
            }
            // The successor is reloaded so that its own predecessor rows and current dates are
            // read from storage.
            postTask = getDynamicObject(postTask);
            // Passing task lets its unsaved new dates stand in for its row in the successor's
            // predecessor list.
            Map<String, Date> dates = PmtsTaskDelayHelper.calDateByPreTask(postTask.getDynamicObjectCollection("prepositiontaskentry"),
                    postTask.getBigDecimal("plantime"), task);
            // An empty result or unchanged dates stop the walk along this branch, so only tasks
            // whose dates actually move are saved.
            if (dates.isEmpty() || (sameTime(dates.get("planstartdate"), postTask.getDate("planstartdate"))
                    && sameTime(dates.get("planenddate"), postTask.getDate("planenddate")))) {
                continue;
            }
            postTask.set("planstartdate", dates.get("planstartdate"));
            postTask.set("planenddate", dates.get("planenddate"));
            PmtsTaskDelayHelper.setSubTaskData(postTask, dates);
            SaveServiceHelper.update(postTask);
            // Recursing only after saving means deeper successors are computed from this task's
            // new dates.
            calPostTaskDate(postTask, visited);
        }
    }

    private static boolean sameTime(Date date, Date other) {
        // Compares null-safely by millisecond value: two nulls match, and exactly one null does
        // not.
        return date == null ? other == null : other != null && date.getTime() == other.getTime();
    }

    /**
     * 前置任务的后置分录中补上或更新本任务（关系、延迟与前置行一致），变化的前置任务保存
     */
    public static void setTaskCollection(DynamicObjectCollection preRows, DynamicObject task) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject preRow : preRows) {
            DynamicObject preTask = preRow.getDynamicObject("prepositiontask");
            String relation = preRow.getString("taskrelation");
            if (preTask == null || StringUtils.isBlank(relation)) {
                continue;
            }
            // Each predecessor is reloaded, and the changed ones are saved together in one update
            // after the loop.
            preTask = getDynamicObject(preTask);
            if (setPostRow(preTask, task, relation, preRow.getBigDecimal("predelayed"))) {
                changed.add(preTask);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    private static boolean setPostRow(DynamicObject preTask, DynamicObject task, String relation, BigDecimal delayed) {
        DynamicObjectCollection postRows = preTask.getDynamicObjectCollection("postpositiontaskentry");
        // The row for this task is found by primary key; if there is none, a new row is appended
        // with the task set.
        DynamicObject postRow = postRows.stream().filter(row -> row.getDynamicObject("postpositiontask") != null
                && Objects.equals(row.getDynamicObject("postpositiontask").getPkValue(), task.getPkValue())).findFirst().orElse(null);
        if (postRow == null) {
            postRow = postRows.addNew();
            postRow.set("postpositiontask", task);
        } else if (StringUtils.equals(relation, postRow.getString("taskrelationtwo"))
                && delayed.compareTo(postRow.getBigDecimal("postdelayed")) == 0) {
            // An existing row with the same relation and delay needs no change, so this
            // predecessor is not saved.
            return false;
        }
        // taskrelationtwo and postdelayed mirror the predecessor row's taskrelation and
        // predelayed.
        postRow.set("taskrelationtwo", relation);
        postRow.set("postdelayed", delayed);
        return true;
    }
}
