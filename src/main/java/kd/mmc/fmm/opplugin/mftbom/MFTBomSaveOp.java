/*
 * Plugin for the manufacturing BOM save operation. It asks for the header material, type, create
 * org, configured code and option control. It also asks for the entry fields that describe each
 * material row: operation type, jump level, quantity type, material, version, aux property,
 * operation, configured code, validity dates and seq. It then registers MFTBomSaveValidator to
 * check the BOM on save.
 */
package kd.mmc.fmm.opplugin.mftbom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @数据处理插件
 **/
public class MFTBomSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 字段准备
     *
     * @param e 事件数据包
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 单据头
        e.getFieldKeys().add("materialid");
        // 用料清单分录
        e.getFieldKeys().add("entrymaterialid");
        // 单据头
        e.getFieldKeys().add("materialid");
        // material and entrymaterial are the references whose master ids the submit plugin copies
        // into materialid and entrymaterialid.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("configuredcode");
        //物料属性
        e.getFieldKeys().add("optioncontrol");
        // 操作类型
        e.getFieldKeys().add("entry.opt");

        //跳层
        e.getFieldKeys().add("entry.entryisjumplevel");
        //数量类型
        e.getFieldKeys().add("entry.entryqtytype");
        //物料
        e.getFieldKeys().add("entry.entrymaterialid");
        //版本号
        e.getFieldKeys().add("entry.entryversion");
        //辅助属性
        e.getFieldKeys().add("entry.entryauxproperty");
        //工序
        e.getFieldKeys().add("entry.entryoperationnumber");
        //配置号
        e.getFieldKeys().add("entry.entryconfiguredcode");
        //生效时间
        e.getFieldKeys().add("entry.entryvaliddate");
        //失效时间
        e.getFieldKeys().add("entry.entryinvaliddate");
        //序号
        e.getFieldKeys().add("entry.seq");
    }


    /**
     * 添加vaildate校验插件
     *
     * @param e AddValidatorsEventArgs 事件数据包装
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //添加保存校验插件
        e.addValidator(new MFTBomSaveValidator());
    }


}
