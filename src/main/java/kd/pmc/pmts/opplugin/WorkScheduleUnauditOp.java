/*
 * Blocks unaudit of a task once a project demand list or a project production list refers to it. A
 * validator checks each entity against both lists separately, so a task can receive two error
 * messages. Each message includes the task's localized name.
 */
package kd.pmc.pmts.opplugin;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkScheduleUnauditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The status and push flags are loaded onto the data entities for the unaudit operation.
		e.getFieldKeys().add("executestatus");
		e.getFieldKeys().add("taskstatus");
		e.getFieldKeys().add("ispushdemand");
		e.getFieldKeys().add("ispushproduct");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) 
	{
		super.onAddValidators(e);
		
		e.addValidator(new WorkScheduleUnauditValidator());
	}

	/**
	 * Each entity's id is read as a Long and its name as an OrmLocaleValue for the message text.
	 */
	static class WorkScheduleUnauditValidator extends AbstractValidator 
	{
		public void validate() {
			for (ExtendedDataEntity extend : dataEntities) {
				Long id = (Long) extend.getValue("id");
				OrmLocaleValue ormLocaleValue = (OrmLocaleValue) extend.getValue("name");
				// 根据任务id验证项目需求清单
				QFilter tidQfilter = new QFilter("task.id", "=", id);
				Boolean isdExists = QueryServiceHelper.exists("pmts_demand_list", new QFilter[] { tidQfilter });
				if(isdExists){
					addErrorMessage(extend, String.format(
							ResManager.loadKDString("%s生成项目需求清单，无法反审核。", "WorkScheduleUnauditOp_0",
									"mmc-fmm-opplugin", new Object[0]), ormLocaleValue.getLocaleValue()));
				}
				// 根据任务id验证项目生产清单
				Boolean ispExists = QueryServiceHelper.exists("pmts_production_list", new QFilter[] { tidQfilter });
				// This check runs even if the demand-list check already failed.
				if(ispExists){
					addErrorMessage(extend, String.format(
							ResManager.loadKDString("%s已生成项目生产清单，无法反审核。", "WorkScheduleUnauditOp_1",
									"mmc-fmm-opplugin", new Object[0]), ormLocaleValue.getLocaleValue()));
				}
			}
		}
	}
	
}
