/*
 * Unaudits two audited seal types through Cases.run with the seal type audit validator. The one
 * flagged ispreset is refused with "preset data cannot be unaudited". The other passes, and the
 * test checks both outcomes in the stored statuses.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class SealTypeAuditValidatorTest {

    @Test
    void unauditRefusesPresetDataAndReopensTheOther() {
        JSONObject out = Cases.run("""
                { "data": { "fmm_sealtype": [ { "id": 1, "status": "C", "ispreset": true }, { "id": 2, "status": "C" } ] },
                  "entity": "fmm_sealtype", "operation": "unaudit",
                  "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.SealTypeAuditValidator" ],
                  "ids": [ 1, 2 ], "show": [ "fmm_sealtype" ] }
                """);
        assertEquals(List.of("系统预置数据不允许反审核。"), Cases.messages(out));
        JSONArray types = Cases.show(out, "fmm_sealtype");
        // The refused preset record keeps status C, while record 2 drops back to A.
        assertEquals("C", types.getJSONObject(0).getString("status"));
        assertEquals("A", types.getJSONObject(1).getString("status"));
    }
}
