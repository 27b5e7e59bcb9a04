/*
 * Prepares the save operation for a plan library record. It asks for the number, status, enable
 * flag, drawing XML, node data, process node and scene parameter fields to be loaded, then
 * registers ProcessPlanlibSaveValidator to check the record.
 */
package kd.industry.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.industry.opplugin.validator.ProcessPlanlibSaveValidator;

/**
 * 单据保存校验
 *
 */
public class ProcessPlanlibSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads nodedata_tag and xml_tag from each entity, so those two keys must
        // stay in this list.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("xml");
        e.getFieldKeys().add("xml_tag");
        e.getFieldKeys().add("nodedata");
        e.getFieldKeys().add("nodedata_tag");
        e.getFieldKeys().add("processnodeid");
        e.getFieldKeys().add("sceneparam");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProcessPlanlibSaveValidator());
    }
}
