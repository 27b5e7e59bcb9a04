/*
 * Starts tasks whose execution status is "5"; the validator rejects any other status with an
 * error. After the transaction, each task is set to status "2" and gets the current time as its
 * actual start date. If a planned duration and a positive completion percentage exist, an actual
 * end date is projected from the start. The projection adds the part of the planned duration that
 * is already done. The whole batch is then written back with SaveServiceHelper.update.
 */
package kd.pmc.pmts.opplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.util.DateUtil;

/**
 * @Describe 任务开始
 */

public class TaskStartOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("executestatus");
        e.getFieldKeys().add("actualstartdate");
        e.getFieldKeys().add("plantime");
        e.getFieldKeys().add("finishpercent");
        e.getFieldKeys().add("actualdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Calendar c = Calendar.getInstance();
        DynamicObject[] objs = e.getDataEntities();
        for (int i = 0; i < objs.length; ++i) {
            DynamicObject task = objs[i];
            //如果为空，设置实际开始时间
            if (Objects.isNull(task.get("actualstartdate"))) {
                task.set("actualstartdate", System.currentTimeMillis());
            }
            //修改执行状态为进行中
            task.set("executestatus", "2");
            // c is created once before the loop, so every task in the batch gets the same start
            // time.
            Date starttime = c.getTime();
            //修改实际开始时间为当前时间
            task.set("actualstartdate", starttime);
            //获取计划工期与实际完成进度
            BigDecimal plantime = task.getBigDecimal("plantime");
            BigDecimal finishpercent = task.getBigDecimal("finishpercent");
            // A task with no planned duration, or with no progress, keeps its new status and start
            // date but gets no actualdate.
            if (Objects.isNull(plantime) || Objects.isNull(finishpercent) || finishpercent.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // Worked example: plantime 10 and finishpercent 50 give 0.5, so 5 days, which is
            // 432000 seconds. plantime 1.5 at 30 percent gives 0.45 days, which is 38880 seconds.
            // plantime counts in days here, and longValue drops any fraction of a second.
            finishpercent=finishpercent.divide(new BigDecimal(100));
            //获取任务实际工期,计算公式计划工期*实际完成进度，结果为实际工期
            BigDecimal actualtime = plantime.multiply(finishpercent);
            //参与计算秒数
            Double seconds = actualtime.doubleValue() * 24 *60 *60;
            //设置实际结束时间
            Date actualEndDate = DateUtil.addSecond(starttime,seconds.longValue());
            task.set("actualdate", actualEndDate);
        }
        // Writes every task of the batch, including those that the continue skipped.
        SaveServiceHelper.update(objs);
    }

    /**
     * 添加验证
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskStartOpValidator());
    }

    /**
     * Only status "5" passes; any other status adds an error for that task.
     */
    static class TaskStartOpValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity extend : this.dataEntities) {
                DynamicObject dyncObj = extend.getDataEntity();
                // 执行状态为已下达，才允许开始
                if (!StringUtils.equals(dyncObj.getString("executestatus"), "5") ){
                    addErrorMessage(extend, ResManager.loadKDString("执行状态不为已下达，无法开始。",
                            "TaskStartOp_0", "mmc-fmm-opplugin"));
                }
            }
        }
    }

}
