/*
 * Prepares and adjusts a manufacturing BOM when it is submitted. onPreparePropertys asks for the
 * header, co-product entry, material-list entry, output-rule, setup, workstation and configuration
 * fields that the validator and the transaction step read or write. onAddValidators registers
 * MFTBOMSubmitValidator. beginOperationTransaction then works through the BOMs. For the header,
 * every co-product row and every type "A" material row, setMaterial copies the chosen material's
 * masterid into a separate id field. Each row's seq is copied into its own sequence field.
 * dealEntry fills configproperties on type "A" rows from one cached bd_material load.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @数据处理插件
 **/
public class MFTBOMSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 字段准备
     *
     * @param e 事件数据包
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 单据头
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("iscoproduct");
        e.getFieldKeys().add("yieldrate");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("replaceno");
        e.getFieldKeys().add("ecnversion");
        e.getFieldKeys().add("configuredcode");
        // materialid is the field setMaterial writes the header material's masterid into, so it
        // has to be loaded next to material.
        e.getFieldKeys().add("materialid");

        // 副产品分录
        e.getFieldKeys().add("copentrytype");
        e.getFieldKeys().add("copentrymaterial");
        // Target of setMaterial for co-product rows; it receives the masterid of copentrymaterial.
        e.getFieldKeys().add("copentrymaterialid");
        e.getFieldKeys().add("copentryunit");
        e.getFieldKeys().add("copentryqty");
        e.getFieldKeys().add("copentryoperation");
        e.getFieldKeys().add("copentryauxproperty");
        e.getFieldKeys().add("copentryversion");
        e.getFieldKeys().add("copentryvaliddate");
        e.getFieldKeys().add("copentryinvaliddate");
        e.getFieldKeys().add("copentryseq");
        // The co-product row seq read by dealCopEntry and copied into copentryseq.
        e.getFieldKeys().add("copentry.seq");
        // 用料清单分录
        e.getFieldKeys().add("entry.seq");
        // Target of setMaterial for type "A" rows, and the id that dealEntry later uses to look up
        // configproperties.
        e.getFieldKeys().add("entrymaterialid");
        e.getFieldKeys().add("entrytype");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryunit");
        e.getFieldKeys().add("entryversion");
        e.getFieldKeys().add("entryqtytype");
        e.getFieldKeys().add("entryqtynumerator");
        e.getFieldKeys().add("entryqtydenominator");
        e.getFieldKeys().add("entryseq");
        e.getFieldKeys().add("entryfixscrap");
        e.getFieldKeys().add("entryscraprate");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
        e.getFieldKeys().add("entryauxproperty");
        e.getFieldKeys().add("entryremark");
        e.getFieldKeys().add("entryqty");
        e.getFieldKeys().add("entrymaterialattr");
        e.getFieldKeys().add("entryoperationnumber");
        e.getFieldKeys().add("entrytimeunit");
        e.getFieldKeys().add("entrysupplymode");
        e.getFieldKeys().add("entrywarehouse");
        e.getFieldKeys().add("entrylocation");
        e.getFieldKeys().add("entryisbackflush");
        e.getFieldKeys().add("entryisbulkmaterial");
        e.getFieldKeys().add("entryisjumplevel");
        e.getFieldKeys().add("entrysupplyorg");
        e.getFieldKeys().add("entryiskey");
        e.getFieldKeys().add("entryleadtime");
        e.getFieldKeys().add("entryissuemode");
        e.getFieldKeys().add("entryisstockalloc");
        e.getFieldKeys().add("entryoutorg");
        e.getFieldKeys().add("entryoutwarehouse");
        e.getFieldKeys().add("entryoutlocation");
        e.getFieldKeys().add("entryreplaceplan");
        e.getFieldKeys().add("entryisreplaceplanmm");
        e.getFieldKeys().add("entryownertype");
        e.getFieldKeys().add("entryowner");
        e.getFieldKeys().add("entryoperationnumber");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");


        // Plain seq key, loaded next to the entry-qualified seq keys above.
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("entryecnno");
        e.getFieldKeys().add("entryecnverion");
        e.getFieldKeys().add("entryecnvaliddate");
        e.getFieldKeys().add("entryprocessseq");

        // 产出规则
        e.getFieldKeys().add("qtyentrybatchendqty");
        e.getFieldKeys().add("qtyentrybatchstartqty");
        e.getFieldKeys().add("qtyentryqtynumerator");
        e.getFieldKeys().add("qtyentryqtydenominator");
        e.getFieldKeys().add("qtyentryfixscrap");
        e.getFieldKeys().add("qtyentryscraprate");
        e.getFieldKeys().add("qtyentryisstepfix");

        // 准备装配准备时间
        e.getFieldKeys().add("setupentryremark");
        e.getFieldKeys().add("setupentrysetuplocation");
        e.getFieldKeys().add("setupentryqty");

        // 工位分录
        e.getFieldKeys().add("workstationentry");
        e.getFieldKeys().add("workcenter");
        e.getFieldKeys().add("workentryqty");

        // 配置属性
        e.getFieldKeys().add("configproperties");
        e.getFieldKeys().add("optioncontrol");
        e.getFieldKeys().add("opt");
    }


    /**
     * 添加vaildate校验插件
     *
     * @param e 事件数据包
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //添加提交校验插件
        e.addValidator(new MFTBOMSubmitValidator());
    }


    /**
     * 赋值 物料属性
     *
     * @param e 事件包装事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The entities this operation is about to save; with no array there is nothing to prepare.
        DynamicObject[] objArray = e.getDataEntities();
        if (objArray == null) {
            return;
        }
        // Holds the same number of slots as the input; slot i is filled only after entity i has
        // been fully processed.
        DynamicObject[] newObjArray = new DynamicObject[objArray.length];
        for (int i = 0; i < objArray.length; i++) {
            DynamicObject obj = objArray[i];
            // 超级BOM不处理
            String entityName = obj.getDataEntityType().getName();
            // A super BOM ends the whole method here, so setDataEntities is not reached and the
            // operation keeps its original array.
            if ("pdm_superbom".equals(entityName)) {
                return;
            }
            // The header material's masterid goes into materialid before the rows are handled.
            setMaterial(obj, "material", "materialid");
            DynamicObjectCollection copEntryCol = obj.getDynamicObjectCollection("copentry");
            dealCopEntry(copEntryCol);
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entry");
            // 无用料清单分录时不处理
            if (entryCol == null) {
                // With no material-list collection the method returns at once, again without
                // calling setDataEntities.
                return;
            }
            dealEntry(entryCol);
            newObjArray[i] = obj;
        }
        // Because newObjArray matches the input length, this replaces the operation's entities
        // whenever the input held at least one entity.
        if (newObjArray.length > 0) {
            e.setDataEntities(newObjArray);
        }
    }


    /**
     * 处理用料清单 处理 分录
     *
     * @param entryCol 用料清单
     */
    public void dealEntry(DynamicObjectCollection entryCol) {
        // Works in two passes. The first pass maps type "A" rows to their master and gathers their
        // ids. The second pass runs after a single cached load and copies configproperties. This
        // keeps the load to one query for all rows.
        Set<Long> materialIdSet = new HashSet<>(64);
        int size = entryCol.size();

        for (int i = 0; i < size; i++) {
            DynamicObject entryObj = entryCol.get(i);
            // Only type "A" rows get a master mapping and a configproperties value; the seq copy
            // below applies to every row.
            if ("A".equals(entryObj.getString("entrytype"))) {
                setMaterial(entryObj, "entrymaterial", "entrymaterialid");
                // getLongId turns the masterid object into its Long pk. A row whose material is
                // unset adds 0L, so the set can hold 0.
                materialIdSet.add(getLongId(entryObj.get("entrymaterialid")));
            }
            // 设置用料清单分录序号
            entryObj.set("entryseq", entryObj.get("seq"));
        }
        // The cache load is skipped entirely when no type "A" row exists.
        if (!materialIdSet.isEmpty()) {
            // Only id and configproperties are read, and the result is keyed by pk, which is why
            // the lookup below uses the same Long id.
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,configproperties", new QFilter[] { new QFilter("id", "in", materialIdSet) });
            for (int i = 0; i < size; i++) {
                DynamicObject entryObj = entryCol.get(i);
                if ("A".equals(entryObj.getString("entrytype"))) {
                    Long materialId = getLongId(entryObj.get("entrymaterialid"));
                    // A row whose id has no match in the map (for example 0L from an unset
                    // material) gets an empty string instead of a value.
                    DynamicObject material = materials.get(materialId);
                    entryObj.set("configproperties", material == null ? "" : material.getString("configproperties"));
                }
            }
        }
    }


    /**
     * Gives a reference's Long pk, a Long unchanged, or 0L for anything else including null. For
     * example, a material object with pk 1001 gives 1001L, and a missing field gives 0L.
     */
    public Long getLongId(Object obj) {
        if (obj instanceof DynamicObject) {
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return 0L;
    }



    /**
     * 处理 产品副产品分录
     *
     * @param copEntryCol 产品副产品
     */
    public void dealCopEntry(DynamicObjectCollection copEntryCol) {
        // Unlike dealEntry, every co-product row is mapped to its master, with no type filter.
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject entryObj = copEntryCol.get(i);
            //保存物料id 用于action执行
            setMaterial(entryObj, "copentrymaterial", "copentrymaterialid");
            // 设置副产品分录序号
            entryObj.set("copentryseq", entryObj.get("seq"));
        }
    }

    /**
     * 将物料字段对应的物料主档赋给目标字段
     *
     * @param obj 数据对象
     * @param fromStr 物料字段
     * @param toStr 目标字段
     */
    public void setMaterial(DynamicObject obj, String fromStr, String toStr) {
        // Reads the reference in fromStr; when it is empty the target field is left as it was.
        // Otherwise the referenced record's masterid object is written to toStr.
        DynamicObject matInfo = obj.getDynamicObject(fromStr);
        if (matInfo == null) {
            return;
        }
        // 取物料主档
        obj.set(toStr, matInfo.getDynamicObject("masterid"));
    }
}
