/*
 * Sets a task's orderno to one past the highest orderno among the other tasks in the same project
 * and WBS. The value is only set on the object and is not saved here.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务排序号
 */
public class TaskScheduleUpDownHelper {

    /**
     * 新任务排在同项目同 WBS 的任务之后（orderno 取其余任务最大值加一），由操作保存
     */
    public static void saveOrderno(DynamicObject task) {
        DynamicObject project = task.getDynamicObject("projectnum");
        DynamicObject wbs = task.getDynamicObject("wbs");
        long taskId = task.getLong("id");
        // A task without a WBS is compared using 0 as its WBS id, and a missing project queries by
        // id 0.
        long wbsId = wbs == null ? 0L : wbs.getLong("id");
        int maxOrderno = QueryServiceHelper.query("pmts_task", "id, wbs, orderno",
                        new QFilter("projectnum", "=", project == null ? 0L : project.getLong("id")).toArray()).stream()
                .filter(row -> row.getLong("id") != taskId && row.getLong("wbs") == wbsId)
                .mapToInt(row -> row.getInt("orderno")).max().orElse(0);
        task.set("orderno", maxOrderno + 1);
    }

    /**
     * WBS 变化后按新 WBS 重排序号
     */
    public static void saveOrdernoByWbsChange(DynamicObject task) {
        saveOrderno(task);
    }
}
