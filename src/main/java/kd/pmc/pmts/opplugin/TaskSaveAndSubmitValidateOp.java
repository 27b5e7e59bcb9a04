/*
 * Runs checks before a task is force-submitted. An already released task gets a warning rather
 * than an error, and so do plan dates that the project-stage check rejects. onPreparePropertys
 * loads the fields these checks read. The validator reads each task's stored release status and
 * calls projectStageCompareDate. When that returns a message, the validator records a hasAbnormal
 * variable on the shared operation option. beforeExecuteOperationTransaction then copies that
 * outcome into each task's abnormal field, so the result of validation ends up in the saved data.
 */
package kd.pmc.pmts.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.TaskSaveStageServiceHelper;

/**
 * @Describe 任务强制提交
 */
public class TaskSaveAndSubmitValidateOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that the validator and projectStageCompareDate read, plus abnormal,
        // which is written later, so that they are present on the data entities.
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("scheduletype");
        e.getFieldKeys().add("projectnum");
        e.getFieldKeys().add("planstartdate");
        e.getFieldKeys().add("planenddate");
        e.getFieldKeys().add("abnormal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskSaveAndSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // tryGetVariableValue returns true whenever the option carries hasAbnormal. The validator
        // sets that variable when any task's stage check produced a message, and the same value
        // then goes to every task in the batch.
        boolean hasAbnormal = getOption().tryGetVariableValue("hasAbnormal", new RefObject<>());
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("abnormal", hasAbnormal);
        }
    }

    /**
     * 任务保存提交校验器
     */
    @SuppressWarnings("squid:S2975")
    class TaskSaveAndSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity extend : getDataEntities()) {
                // 当前任务
                DynamicObject dynObj = extend.getDataEntity();
                // 任务校验
                DynamicObject task = QueryServiceHelper.queryOne("pmts_task", "releasestatus", new QFilter[]{
                        new QFilter("id", "=", dynObj.getPkValue())
                });
                // The task is read back from the database by primary key, so a task not yet saved
                // gives null and skips the release check. Release status "1" only adds a warning,
                // not an error.
                if (task != null) {
                    String releaseStatus = task.getString("releasestatus");
                    if (StringUtils.equals(releaseStatus, "1")) {
                        addWarningMessage(extend,
                                ResManager.loadKDString("已发布的任务不能%s。", "TaskSaveAndSubmitValidateOp_0", "mmc-fmm-opplugin", getOperationName()));
                    }
                }
                // 阶段-计划开始时间、计划完成时间
                String vaildateMsg = projectStageCompareDate(dynObj, this.getOperateKey());
                if(StringUtils.isNotBlank(vaildateMsg)){
                    addWarningMessage(extend, vaildateMsg);
                    // The flag is stored on the operation option so that
                    // beforeExecuteOperationTransaction can read it after validation.
                    getOption().setVariableValue("hasAbnormal", "true");
                }
            }
        }
    }


    /**
     * Builds a one-entry request for TaskSaveStageServiceHelper.getTaskProjectStageMsg and returns
     * the first message it gives back, or null when the map is empty. The stage rows are base data
     * references, so the master ids of the referenced stages are gathered into a set, which also
     * drops duplicates. The entry carries the fixed id 1L rather than the task's own id, together
     * with the plan dates and the operation key.
     */
    private String projectStageCompareDate(DynamicObject dynObj, String operateKey) {
        DynamicObjectCollection projectStages = dynObj.getDynamicObjectCollection("projectstage");
        String scheduleType = dynObj.getString("scheduletype");
        //阶段为空，或计划类型为3、4时，不进行后续的校验处理。
        if(projectStages.isEmpty() || "3".equals(scheduleType) || "4".equals(scheduleType)) return null;
        //存放阶段id
        Set<Long> projectStageId = new HashSet<>(projectStages.size());
        //获取阶段的masterid
        for(DynamicObject projectStage : projectStages){
            projectStageId.add(projectStage.getLong("fbasedataid.masterid"));
        }
        DynamicObject project = dynObj.getDynamicObject("projectnum");
        Date startDate = dynObj.getDate("planstartdate");
        Date endDate = dynObj.getDate("planenddate");
        List<Map<String, Object>> taskList = new ArrayList<>(1);
        Map<String, Object> task = new HashMap<>(3);
        task.put("id", 1L);
        task.put("projectstage",projectStageId);
        task.put("planstartdate",startDate);
        task.put("planenddate",endDate);
        task.put("op", operateKey);
        taskList.add(task);
        // The project is read from projectnum with no null check, so any task that gets this far
        // must have a project.
        Map<Long, String> errorSb = TaskSaveStageServiceHelper.getTaskProjectStageMsg(project.getLong("id"), taskList);
        if (!errorSb.isEmpty()) {
            // Only the first entry's message is returned, even if the map holds several.
            return errorSb.entrySet().iterator().next().getValue();
        }
        return null;
    }
}
