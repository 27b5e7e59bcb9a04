/*
 * Clears dependent data when scene parameters are deleted. At the end of the operation
 * transaction, a delete removes every fmm_scenegroup row whose sceneparamid equals the primary key
 * of a deleted record. Any other operation key does nothing. Only number is requested as an extra
 * field, because the cleanup needs just the primary keys.
 */
package kd.industry.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SceneParamOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "delete":
                // Keys go into a set, so duplicate entities collapse to one id. With no entities
                // the set stays empty and no delete is issued.
                Set<Object> billids = new HashSet<>(dataEntities.length);
                for (DynamicObject dataEntitie : dataEntities) {
                    billids.add(dataEntitie.getPkValue());
                }
                if (billids.size() > 0) {
                    // Builds one filter covering all deleted ids, so a single delete call removes
                    // the groups for the whole batch.
                    QFilter filter = new QFilter("sceneparamid", "in", billids);
                    DeleteServiceHelper.delete("fmm_scenegroup", filter.toArray());
                }
                break;
            default:
                break;
        }
    }
}
