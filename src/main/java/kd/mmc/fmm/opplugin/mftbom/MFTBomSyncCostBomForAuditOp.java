/*
 * Runs for the BOM audit operation. After the operation's transaction has finished, it hands every
 * audited entity to BomSyncCostUtils.syncCost. onPreparePropertys adds each row's ECN number and
 * ECN id.
 */
package kd.mmc.fmm.opplugin.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;

/**
 * @审核事件
 * @Description MFTBom
 **/
public class MFTBomSyncCostBomForAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 操作事务提交后，同步成本BOM。
     *
     * @param e 从插件接口传递的事件包装对象。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        BomSyncCostUtils.syncCost(dataEntities);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loaded so the entities passed to syncCost carry these row ECN fields.
        e.getFieldKeys().add("entry.entryecnno");
        e.getFieldKeys().add("entry.entryecnid");
    }
}
