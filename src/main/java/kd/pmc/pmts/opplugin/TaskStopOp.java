/*
 * Stops tasks that are in progress, meaning status "2"; the validator refuses any other status.
 * After the transaction, each task is set to status "3" and gets the current time as its actual
 * end date. It also gains one stoptask_entry row holding the stop time and reason. Both values
 * come from operation option variables, with the time stored as a JSON date. If either variable is
 * missing, the tasks are left as they are and nothing is saved.
 */
package kd.pmc.pmts.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Describe 任务停工
 */

public class TaskStopOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("executestatus");
        e.getFieldKeys().add("actualenddate");
        e.getFieldKeys().add("stoptask_entry.stoptime");
        e.getFieldKeys().add("stoptask_entry.stopreason");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The operation's result message is hidden whether or not the stop values are present.
        getOperationResult().setShowMessage(false);
        DynamicObject[]  dataEntities = e.getDataEntities();
        if (getOption().containsVariable("stoptime") && getOption().containsVariable("stopreason")) {
            // The stop time must be a JSON-serialized date, because it is parsed with
            // SerializationUtils into a Date.
            Date stopTime = SerializationUtils.fromJsonString(getOption().getVariableValue("stoptime"), Date.class);
            String stopReason = getOption().getVariableValue("stopreason");
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("executestatus", "3");
                dataEntity.set("actualenddate", new Date());
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("stoptask_entry");
                // addNew appends a row, so earlier stop rows stay and each stop adds one record.
                DynamicObject entry = entrys.addNew();
                entry.set("stoptime", stopTime);
                entry.set("stopreason", stopReason);
            }
            // The whole batch is saved once, after every task has been changed.
            SaveServiceHelper.save(dataEntities);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskStopValidator());
    }

    static class TaskStopValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity extend : this.dataEntities) {
                DynamicObject dyncObj = extend.getDataEntity();
                if (!dyncObj.getString("executestatus").equals("2")) {
                    addErrorMessage(extend,
                            ResManager.loadKDString("执行状态不为进行中，无法停工。",
                                    "TaskStopOp_0", "mmc-fmm-opplugin"));
                }
            }
        }
    }
}
