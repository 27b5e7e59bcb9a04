/*
 * Checks recipe data before it is saved. For each entity, the process rows in entryentity are
 * checked for a duplicate process number and for each row's validity range. Rows flagged
 * storepoint must also have validity ranges that do not overlap. The component rows in groupentity
 * are then checked: the collection must not be empty, and each row's range, stage, material and
 * usage numerator are tested. Problems are added as messages on the entity being checked, and the
 * loop moves on to the next entity.
 */
package kd.mmc.fmm.opplugin.program;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.programe.ProcessNoBusiness;
import kd.mmc.fmm.business.programe.ProgramBusiness;

/**
 * @program: mmc.fmm
 * @description: 工序号校验插件
 **/
public class ProgramProNoRepeatValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }
        for (ExtendedDataEntity obj : objs) {
            // 获取配方数据
            DynamicObject programeObj = obj.getDataEntity();
            // 获取工序分录信息
            DynamicObjectCollection proEntryCol = programeObj.getDynamicObjectCollection("entryentity");
            // An empty process entry produces no error here, while an empty component entry does.
            proEntryVal(obj, proEntryCol);
            // 获取配方编码
            String number = programeObj.getString("number");
            // 获取组件/物料分录信息
            DynamicObjectCollection groupEntryCol = programeObj.getDynamicObjectCollection("groupentity");
            groupEntryVal(obj, number, groupEntryCol);
        }
    }

    /**
     * 工序范围校验
     * @param obj 扩展实体
     * @param proEntryCol 工序分录结合
     */
    private void proEntryVal(ExtendedDataEntity obj, DynamicObjectCollection proEntryCol) {
        // Nothing to check when there are no process rows.
        if (proEntryCol == null || proEntryCol.isEmpty()) {
            return;
        }
        // 工序号是否重复
        ProcessNoBusiness proNoBusiness = new ProcessNoBusiness();
        // ProcessNoBusiness reports duplicates as a message; a null or empty string means the
        // numbers passed.
        String errorMsg = proNoBusiness.proNoRepeatVal(proEntryCol);
        if (errorMsg != null && !"".equals(errorMsg)) {
            this.addErrorMessage(obj, errorMsg);
        }
        ProgramBusiness proBusiness = new ProgramBusiness();
        // 存储入库点工序的生效时间范围
        List<Map<String, Date>> pointList = new ArrayList<>(proEntryCol.size());
        // 同一生效时间范围内只能存在一个入库点工序
        for (int i = 0; i < proEntryCol.size(); i++) {
            DynamicObject entryObj = proEntryCol.get(i);
            Date validate = entryObj.getDate("validate");
            Date invalidate = entryObj.getDate("invalidate");
            boolean isBetween = proBusiness.validateVal(validate, invalidate);
            if (!isBetween) {
                // Row numbers in the message are 1-based, so the row at index 0 is reported as row
                // 1.
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序第\"%1$s\"行生效时间必须大于失效时间。", "ProgramProNoRepeatValidator_0", "mmc-fmm-opplugin", new Object[0]), i + 1));
            }
            boolean isStorePoint = entryObj.getBoolean("storepoint");
            Map<String, Date> pointMap = new HashMap<>(64);
            // Only storepoint rows take part in the overlap check; other rows' maps are dropped.
            if (isStorePoint) {
                pointMap.put("starTime", validate);
                pointMap.put("endTime", invalidate);
                pointList.add(pointMap);
            }
        }
        // isPointRepeat returns true when there is no overlap, so false here means two storepoint
        // ranges overlap.
        if (!isPointRepeat(pointList)) {
            this.addErrorMessage(obj, ResManager.loadKDString("同一生效时间内，只能存在一个入库点工序。", "ProgramProNoRepeatValidator_2", "mmc-fmm-opplugin", new Object[0]));
        }
    }

    /**
     * 判断入库点工序的生效时间范围是否重叠
     * @param pointList 入库点分录信息
     * @return 不重叠返回true，否则返回false
     */
    private boolean isPointRepeat(List<Map<String, Date>> pointList) {
        // Ranges are compared pairwise with strict after/before, so ranges that only touch at an
        // endpoint, such as one ending where the next starts, count as not overlapping. Identical
        // ranges overlap.
        boolean retFlag = true;
        if (pointList == null || pointList.isEmpty()) {
            return true;
        }
        // Each pair is compared once, with i before k. For example, days 1–10 and 5–20 overlap,
        // because the second start (5) is after 1 and before 10.
        for (int i = 0; i < pointList.size() - 1; i++) {
            Map<String, Date> pointMap = pointList.get(i);
            Date starTime = pointMap.get("starTime");
            Date endTime = pointMap.get("endTime");
            for (int k = i + 1; k < pointList.size(); k++) {
                Map<String, Date> pointMap1 = pointList.get(k);
                Date starTime1 = pointMap1.get("starTime");
                Date endTime1 = pointMap1.get("endTime");
                if ((starTime.after(starTime1) && starTime.before(endTime1))
                        || (endTime.after(starTime1) && endTime.before(endTime1))
                        || (starTime1.after(starTime) && starTime1.before(endTime))
                        || (endTime1.after(starTime) && endTime1.before(endTime))
                        || (starTime.equals(starTime1) && endTime.equals(endTime1))) {
                    retFlag = false;
                    // The break leaves only the inner loop; retFlag stays false, so the result is
                    // already decided.
                    break;
                }
                if (!retFlag) {
                    break;
                }
            }
        }
        return retFlag;
    }

    /**
     * 配方组件/分录信息数据校验
     * @param obj 扩展实体列
     * @param number 配方编码
     * @param groupEntryCol 组件/分录集合
     */
    private void groupEntryVal(ExtendedDataEntity obj, String number, DynamicObjectCollection groupEntryCol) {
        // An empty component entry is an error that names the recipe number, and no row checks
        // follow.
        if (groupEntryCol == null || groupEntryCol.isEmpty()) {
            this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”物料分录为空，请修改。", "ProgramProNoRepeatValidator_4", "mmc-fmm-opplugin", new Object[0]), number));
            return;
        }
        ProgramBusiness proBusiness = new ProgramBusiness();
        // Each row reports at most one problem, tested in this order: validity range, then stage
        // check, then material, then numerator.
        for (int i = 0; i < groupEntryCol.size(); i++) {
            DynamicObject entryObj = groupEntryCol.get(i);
            Date validate = entryObj.getDate("entryvaliddate");
            Date invalidate = entryObj.getDate("entryinvaliddate");
            boolean isBetween = proBusiness.validateVal(validate, invalidate);
            if (!isBetween) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件第\"%1$s\"行生效时间必须大于失效时间。", "ProgramProNoRepeatValidator_1", "mmc-fmm-opplugin", new Object[0]), i + 1));
            } else {
                String msg = proBusiness.stageEntryVal(entryObj);
                if (msg != null && !"".equals(msg)) {
                    this.addErrorMessage(obj, msg);
                } else {
                    String prodType = entryObj.getString("prodtype");
                    DynamicObject matObj = entryObj.getDynamicObject("entrymaterial");
                    // Rows with prodtype "C" may have no material; every other type must have one.
                    if (!"C".equals(prodType) && matObj == null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料为空，请修改。", "ProgramProNoRepeatValidator_3", "mmc-fmm-opplugin", new Object[0]), number, i + 1));
                    } else if (entryObj.getBigDecimal("entryqtynumerator") == null
                            || entryObj.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) <= 0) {
                        // A null or non-positive numerator is rejected. The material number is
                        // blank when no material is set, which can only happen on "C" rows.
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("配方“%1$s”第“%2$s”行组件物料“%3$s”的标准用量分子需大于0。",
                                "ProgramProNoRepeatValidator_5", "mmc-fmm-opplugin", new Object[0]), number, i + 1, matObj == null ? "" : matObj.getString("number")));
                    }
                }
            }
        }
    }
}
