/*
 * Detects cycles in the successor links of stored tasks by a depth-first search from each given
 * task. When it finds one, it throws KDBizException carrying the task's name.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务关系计算
 */
public class SimpleTaskCaculateHelper {

    /**
     * 沿库中的后置任务行逐级查找，同一路径上再次遇到的任务即形成循环，抛出异常
     */
    public static void checkCircle(DynamicObject[] tasks) {
        Set<Object> checked = new HashSet<>();
        for (DynamicObject task : tasks) {
            if (task != null) {
                // Each root gets a fresh path set. The checked set is shared, so a task fully
                // explored from one root is not walked again.
                checkPath(task.getPkValue(), new HashSet<>(), checked);
            }
        }
    }

    private static void checkPath(Object taskId, Set<Object> path, Set<Object> checked) {
        if (checked.contains(taskId)) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
        // A task already on the current path means the walk returned to it through its successors.
        // The task is loaded first so that its name can go into the message.
        if (!path.add(taskId)) {
            throw new KDBizException(ResManager.loadKDString("任务“%s”的前置任务与后置任务形成循环。", "SimpleTaskCaculateHelper_0",
                    "mmc-fmm-opplugin", task.getString("name")));
        }
        for (DynamicObject row : task.getDynamicObjectCollection("postpositiontaskentry")) {
            DynamicObject postTask = row.getDynamicObject("postpositiontask");
            if (postTask != null) {
                checkPath(postTask.getPkValue(), path, checked);
            }
        }
        // Removing the task on the way back lets other paths pass through it without a false
        // cycle.
        path.remove(taskId);
        checked.add(taskId);
    }
}
