/*
 * Checks a task that has been split into subsection rows, then follows up after the split. The
 * validator refuses a task with zero planned duration, with missing plan dates or with progress at
 * 100. It then checks the rows: there must be at least two, and each needs both dates with the end
 * after the start. No row may overlap another, and the subplantime values must add up to plantime.
 * After the transaction only the first data entity is handled. It is reloaded from cache and its
 * delay days are recalculated using the page id from the operation option. When it has predecessor
 * rows, their relation is set and the task is updated.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;

/**
 * 任务 拆分
 */
public class TaskSubsectionOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskSubsectionValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the first task of the batch is processed here.
        DynamicObject dynamicObject = e.getDataEntities()[0];
        // 获取任务列表最新的值
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getLong("id"), "pmts_task");
        // 开始重新计算延期天数
        PmtsTaskValueHelper.startCalTaskDateDalayed(taskObject, operateOption.getVariableValue("pageId"));
        // 获取任务前置列表,then 获取前置任务列表 存在值,设置前置任务id对应的关系
        DynamicObjectCollection prepositiontaskentry = taskObject.getDynamicObjectCollection("prepositiontaskentry");
        // The update runs only when the reloaded task has predecessor rows for setTaskCollection
        // to work on.
        if(!CollectionUtils.isEmpty(prepositiontaskentry)){
            PmtsTaskValueHelper.setTaskCollection(prepositiontaskentry,taskObject);
            // 任务更新到数据库
            SaveServiceHelper.update(taskObject);
        }
    }

    static class TaskSubsectionValidator extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                BigDecimal plantime = dataEntity.getBigDecimal("plantime");    //计划工期
                // Each refusal below ends the checks of this task only; the next task is checked.
                if (plantime.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("无工期任务无需拆分。", "TaskSubsectionOp_7", "mmc-fmm-opplugin"));
                    continue;
                }
                //计划开始时间和计划完成时间
                if (dataEntity.getDate("planstartdate") == null || dataEntity.getDate("planenddate") == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务计划开始时间或计划完成时间为空，无法拆分。", "TaskSubsectionOp_8", "mmc-fmm-opplugin"));
                    continue;
                }
                BigDecimal finishpercent = dataEntity.getBigDecimal("finishpercent");
                if (finishpercent.compareTo(new BigDecimal(100)) == 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("任务实际完成进度已达100%，无需拆分。", "TaskSubsectionOp_9", "mmc-fmm-opplugin"));
                    continue;
                }
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("subsectionentry");
                // A task with no subsection collection passes without further checks. An empty
                // collection also passes, because the row loop and the sum check both need rows.
                if (collection == null) continue;
                StringBuilder sb = new StringBuilder();
                //计算分段计划工期之和
                BigDecimal timeLong = BigDecimal.ZERO;
                // A single row is refused, because a split needs at least two rows.
                if (collection != null && collection.size() == 1) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("操作失败，至少输入两条分段。", "TaskSubsectionOp_6", "mmc-fmm-opplugin")));
                    continue;
                }
                int collectionSize = collection.size();
                for (int i = 0; i < collectionSize; ++i) {
                    DynamicObject dynamicObject = collection.get(i);
                    int seq = i + 1;
                    Date startTime = dynamicObject.getDate("subplanstartdate");
                    Date endTime = dynamicObject.getDate("subsubplanenddate");
                    //累加分段工期
                    timeLong = timeLong.add(dynamicObject.getBigDecimal("subplantime"));
                    if (startTime == null || endTime == null) {
                        String msg = String.format(ResManager.loadKDString("“分段时间”第%d行, “计划开始时间”或“计划完成时间”为空。", "TaskSubsectionOp_0", "mmc-fmm-opplugin"), seq);
                        addErrorMessage(extendedDataEntity, msg);
                    } else {
                        // Equal start and end times also fail, so each row must cover a span
                        // longer than zero.
                        if (startTime.compareTo(endTime) >= 0) {
                            //计划开始时间>=计划完成时间，不允许保存提交.
                            String msg = String.format(ResManager.loadKDString("“分段时间”第%d行, “计划完成时间”需大于“计划开始时间”。", "TaskSubsectionOp_1", "mmc-fmm-opplugin"), seq);
                            addErrorMessage(extendedDataEntity, msg);
                        }
                        // The prefix is appended before the search; a message is sent only if at
                        // least one overlapping row was added after it.
                        String prefix = String.format(ResManager.loadKDString("“分段时间”第%d行, 存在重叠的计划时间：", "TaskSubsectionOp_2", "mmc-fmm-opplugin"), seq);
                        sb.append(prefix);
                        //循环查找重叠计划时间的行，并拼接相关信息.
                        for (int j = 0; j < collectionSize; ++j) {
                            //排除对比自身的分录行.
                            if (i == j) continue;
                            DynamicObject comparedDynamicObject = collection.get(j);
                            Date sectionStartTime = comparedDynamicObject.getDate("subplanstartdate");
                            Date sectionEndTime = comparedDynamicObject.getDate("subsubplanenddate");
                            if (sectionStartTime == null || sectionEndTime == null) continue;
                            //重叠条件:本行的计划开始时间或计划完成时间落在对比行的计划时间区间内.
                            boolean isOverlap = (startTime.compareTo(sectionStartTime) >= 0 && startTime.compareTo(sectionEndTime) <= 0)
                                    || (endTime.compareTo(sectionStartTime) >= 0 && endTime.compareTo(sectionEndTime) <= 0);
                            // The bounds are inclusive, and only this row's start and end are
                            // tested against the other row. Row 1 from day 1 to 5 and row 2 from
                            // day 5 to 8 overlap, because row 1 ends on day 5. A row lying wholly
                            // inside another is reported only under the inner row, whose endpoints
                            // fall within the outer range.
                            if (isOverlap) {
                                sb.append(String.format(ResManager.loadKDString("第%d行", "TaskSubsectionOp_3", "mmc-fmm-opplugin"), j + 1)).append('，');
                            }

                        }
                        int strLength = sb.length();
                        if (strLength > prefix.length()) {
                            // Each overlapping row adds a label followed by a full-width comma,
                            // and the last comma becomes a full stop. With rows 2 and 4
                            // overlapping, the message ends in 第2行，第4行。
                            sb.setCharAt(strLength - 1, '。');
                            addErrorMessage(extendedDataEntity, sb.toString());
                        }
                        // Clearing sb lets the next row build its own message.
                        sb.setLength(0);
                    }
                }
                //对比当前任务中的分段计划工期总和，与“计划工期”字段进行比较.
                BigDecimal repaircycle = dataEntity.getBigDecimal("plantime");    //计划工期
                // compareTo ignores scale, so a plantime of 10 equals segments of 4.00 and 6,
                // while a total of 9 or 11 adds an error.
                if (collection.size() > 0 && repaircycle.compareTo(timeLong) != 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“分段计划工期”之和不等于“计划工期”。", "TaskSubsectionOp_5", "mmc-fmm-opplugin"));
                }
            }
        }
    }
}
