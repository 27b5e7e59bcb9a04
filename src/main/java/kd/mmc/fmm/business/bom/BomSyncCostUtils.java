/*
 * Copies each manufacturing BOM onto the fmm_costbom record whose srcbom points to it, and creates
 * that record when none exists. Header fields are copied one to one, and the component entries are
 * rebuilt from scratch. All cost BOMs are saved together in one call after the loop.
 */
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @program: mmc.fmm
 * @description: 制造BOM同步成本BOM
 **/
public class BomSyncCostUtils {

    private static final String COST_BOM = "fmm_costbom";

    /** 表头同步字段 */
    private static final String[] HEAD_FIELDS = {"number", "materialid", "version", "createorg"};

    /** 组件分录同步字段 */
    private static final String[] ENTRY_FIELDS = {"entrymaterialid", "entryqtynumerator", "entryqtydenominator", "entryecnno", "entryecnid"};

    /**
     * 审核后的制造BOM同步到成本BOM（按来源BOM查找，无则新建），组件分录整体替换
     * @param boms 制造BOM
     */
    public static void syncCost(DynamicObject[] boms) {
        List<DynamicObject> costBoms = new ArrayList<>(boms.length);
        for (DynamicObject bom : boms) {
            // There is one query per BOM, and if several cost BOMs share this source, only the
            // first is updated.
            DynamicObject[] olds = BusinessDataServiceHelper.load(COST_BOM, "id", new QFilter[]{new QFilter("srcbom", "=", bom.getPkValue())});
            DynamicObject costBom = olds.length > 0 ? olds[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(COST_BOM));
            costBom.set("srcbom", bom);
            for (String field : HEAD_FIELDS) {
                costBom.set(field, bom.get(field));
            }
            DynamicObjectCollection costEntries = costBom.getDynamicObjectCollection("entry");
            // Clearing before re-adding makes the cost entries an exact copy, so components
            // removed from the BOM also disappear from the cost BOM.
            costEntries.clear();
            for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                DynamicObject costEntry = costEntries.addNew();
                for (String field : ENTRY_FIELDS) {
                    costEntry.set(field, bomEntry.get(field));
                }
            }
            costBoms.add(costBom);
        }
        // Nothing is saved until every BOM has been mapped, so an exception inside the loop leaves
        // all cost BOMs unchanged.
        SaveServiceHelper.save(costBoms.toArray(new DynamicObject[0]));
    }
}
