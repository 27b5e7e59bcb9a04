/*
 * For each entity, passes the entryentity process rows to
 * ProgramProEntryValBusiness.parentProNoVal and attaches any message it returns as an error on
 * that entity. One business instance is shared by the whole batch.
 */
package kd.mmc.fmm.opplugin.program;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.programe.ProgramProEntryValBusiness;

/**
 * @program: mmc.fmm
 * @description: 工序校验插件
 **/
public class ProgramSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        ProgramProEntryValBusiness business = new ProgramProEntryValBusiness();
        for (ExtendedDataEntity obj : objs) {
            // 获取配方数据
            DynamicObject programeObj = obj.getDataEntity();
            // 获取工序分录信息
            DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
            String msg = business.parentProNoVal(proEntryCol);
            // A null or empty message means the rows passed; anything else is reported as the
            // error text.
            if (msg != null && !"".equals(msg)) {
                this.addErrorMessage(obj, msg);
            }
        }
    }
}
