/*
 * Holds two recipe checks: an effective/expiry date pair must be in order, and a component's
 * stepped quantity ranges must not overlap.
 */
package kd.mmc.fmm.business.programe;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * @program: mmc.fmm
 * @description: 配方校验
 **/
public class ProgramBusiness {

    /**
     * 生效、失效时间校验
     * @return 两者都有值且生效时间不早于失效时间时为false
     */
    public boolean validateVal(Date from, Date to) {
        // Equal dates fail because before is strict, and a missing date on either side passes.
        return from == null || to == null || from.before(to);
    }

    /**
     * 组件阶梯用量区间不能重叠
     * @param componentRow 组件分录
     * @return 重叠时的提示，通过时为""
     */
    public String stageEntryVal(DynamicObject componentRow) {
        DynamicObjectCollection qtyRows = componentRow.getDynamicObjectCollection("qtyentry");
        for (int m = 0; m < qtyRows.size(); m++) {
            // Missing quantities read as 0 through MMCUtils.
            BigDecimal start = MMCUtils.getDynamicObjectBigDecimalData(qtyRows.get(m), "qtyentrybatchstartqty");
            BigDecimal end = MMCUtils.getDynamicObjectBigDecimalData(qtyRows.get(m), "qtyentrybatchendqty");
            // Starting n after m compares each pair of rows exactly once.
            for (int n = m + 1; n < qtyRows.size(); n++) {
                BigDecimal otherStart = MMCUtils.getDynamicObjectBigDecimalData(qtyRows.get(n), "qtyentrybatchstartqty");
                BigDecimal otherEnd = MMCUtils.getDynamicObjectBigDecimalData(qtyRows.get(n), "qtyentrybatchendqty");
                // Ranges are treated as half-open. 0–10 and 10–20 touch but pass, because 0 < 20
                // holds but 10 > 10 does not, while 0–10 and 5–20 fail. The first overlapping pair
                // ends the scan, and the message carries the component row's seq.
                if (start.compareTo(otherEnd) < 0 && end.compareTo(otherStart) > 0) {
                    return ResManager.loadKDString("组件第%s行，阶梯用量区间重叠，请修改。", "ProgramBusiness_0",
                            "mmc-fmm-opplugin", componentRow.getString("seq"));
                }
            }
        }
        return "";
    }
}
