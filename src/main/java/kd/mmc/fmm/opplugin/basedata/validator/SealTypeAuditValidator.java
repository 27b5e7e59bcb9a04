/*
 * Blocks unaudit of preset records: only when the operation key is "unaudit", every entity whose
 * ispreset flag is true receives an error, and all other operations pass without any check.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SealTypeAuditValidator extends AbstractValidator {
    public void validate() {
        String operate = this.getOperateKey();
        if("unaudit".equals(operate)){
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                Boolean isPreset = dynamicObject.getBoolean("ispreset");
                if(isPreset){
                    String errMessage = ResManager.loadKDString("系统预置数据不允许反审核。","SealTypeAuditValidator_0", "mmc-fmm-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errMessage);
                }
            }
        }
    }
}
