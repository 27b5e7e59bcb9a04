/*
 * Checks that each parent process number on the process entry rows names a process number present
 * on some row.
 */
package kd.mmc.fmm.business.programe;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * @program: mmc.fmm
 * @description: 配方工序分录校验
 **/
public class ProgramProEntryValBusiness {

    /**
     * 父工序号校验：填写的父工序号必须是某一行的工序号
     * @param rows 工序分录，可为空
     * @return 第一条不存在的父工序号提示，通过时为""
     */
    public String parentProNoVal(DynamicObjectCollection rows) {
        if (rows == null) {
            return "";
        }
        // All numbers are gathered before any check, so a parent may refer to a row that comes
        // later.
        Set<String> processNos = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            processNos.add(row.getString("processno"));
        }
        for (DynamicObject row : rows) {
            String parentNo = row.getString("parentprocessno");
            // Blank parents are allowed. The first unknown parent stops the check with a message
            // naming its row seq.
            if (StringUtils.isNotBlank(parentNo) && !processNos.contains(parentNo)) {
                return ResManager.loadKDString("工序第%1$s行的父工序号“%2$s”不存在，请修改。", "ProgramProEntryValBusiness_0",
                        "mmc-fmm-opplugin", row.getString("seq"), parentNo);
            }
        }
        return "";
    }
}
