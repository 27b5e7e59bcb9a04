/*
 * Checks task plan dates against the project's stages. The stages are queried once, and each task
 * map is compared with every stage whose masterid is in its projectstage set. The first stage the
 * task falls outside of produces one message under the task id.
 */
package kd.pmc.pmts.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务与项目阶段的计划时间校验
 */
public class TaskSaveStageServiceHelper {

    /**
     * 任务（id、projectstage 阶段 masterid 集合、planstartdate、planenddate）的计划时间超出所选项目阶段计划时间时，
     * 按任务 id 给出一条提示；阶段或任务缺少的日期不做限制
     */
    public static Map<Long, String> getTaskProjectStageMsg(long projectId, List<Map<String, Object>> tasks) {
        Map<Long, String> msgs = new HashMap<>();
        DynamicObjectCollection stages = QueryServiceHelper.query("pmts_projectstage", "masterid, name, planstartdate, planenddate",
                new QFilter("project", "=", projectId).toArray());
        for (Map<String, Object> task : tasks) {
            // Each map must carry projectstage as a set of masterid values, the dates as Date and
            // id as Long, or the casts fail.
            Set<?> stageIds = (Set<?>) task.get("projectstage");
            Date start = (Date) task.get("planstartdate");
            Date end = (Date) task.get("planenddate");
            for (DynamicObject stage : stages) {
                Date stageStart = stage.getDate("planstartdate");
                Date stageEnd = stage.getDate("planenddate");
                // Outside means starting before the stage starts or ending after it ends, and a
                // null on either side skips that half. A stage from day 1 to day 30 therefore
                // rejects a task from day 25 to day 32, but not one from day 25 with no end.
                boolean outside = (start != null && stageStart != null && start.before(stageStart))
                        || (end != null && stageEnd != null && end.after(stageEnd));
                // Only stages the task has chosen can produce a message, even when the dates fall
                // outside others.
                if (outside && stageIds.contains(stage.getLong("masterid"))) {
                    msgs.put((Long) task.get("id"), ResManager.loadKDString("任务计划时间不在项目阶段“%1$s”的计划时间（%2$s 至 %3$s）内。",
                            "TaskSaveStageServiceHelper_0", "mmc-fmm-opplugin", stage.getString("name"), format(stageStart), format(stageEnd)));
                    // break keeps one message per task, naming the first failing stage in query
                    // order.
                    break;
                }
            }
        }
        return msgs;
    }

    private static String format(Date date) {
        // A missing stage date prints as empty text.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
