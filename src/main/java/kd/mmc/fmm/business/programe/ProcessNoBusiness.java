/*
 * Finds process numbers used by more than one entry row and builds a localized message that lists
 * them.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @program: mmc.fmm
 * @description: 配方工序号校验
 **/
public class ProcessNoBusiness {

    /**
     * 工序号重复校验
     * @param rows 工序分录
     * @return 重复的工序号提示，无重复时为""
     */
    public String proNoRepeatVal(DynamicObjectCollection rows) {
        Set<String> processNos = new HashSet<>(rows.size());
        Set<String> repeatNos = new LinkedHashSet<>(4);
        for (DynamicObject row : rows) {
            String processNo = row.getString("processno");
            // add returns false for a number already seen, which marks a repeat, and blank numbers
            // are ignored. The LinkedHashSet lists each repeat once in first-seen order, so rows
            // 10, 20, 10, 10 give just 10.
            if (StringUtils.isNotBlank(processNo) && !processNos.add(processNo)) {
                repeatNos.add(processNo);
            }
        }
        if (repeatNos.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("工序号“%s”重复，请修改。", "ProcessNoBusiness_0", "mmc-fmm-opplugin", String.join("、", repeatNos));
    }
}
