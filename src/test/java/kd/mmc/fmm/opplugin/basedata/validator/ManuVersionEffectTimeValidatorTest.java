/*
 * Saves production versions through ManuVersionEffectTimeValidator. A version's begin and end
 * dates must lie within both the BOM version's dates (BOM 10, version 1) and the route's process
 * version dates (route 20, version 2).
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ManuVersionEffectTimeValidatorTest {

    @Test
    void saveRefusesDatesOutsideTheBomOrRouteVersion() {
        JSONObject out = Cases.run("""
                { "data": {
                    "bd_bomversion_new": [ { "id": 1, "effectdate": "2024-01-01", "invaliddate": "2024-12-31" } ],
                    "mpdm_processversion": [ { "id": 2, "effectivedate": "2024-03-01", "expirationdate": "2024-06-30" } ],
                    "pdm_mftbom": [ { "id": 10, "version": 1 } ],
                    "pdm_route": [ { "id": 20, "version": 2 } ] },
                  "entity": "pdm_manuversion", "operation": "save",
                  "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.ManuVersionEffectTimeValidator" ],
                  "bills": [
                    { "id": 100, "bom": 10, "processroute": 20, "begindate": "2024-03-01", "enddate": "2024-06-30" },
                    { "id": 101, "bom": 10, "processroute": 20, "begindate": "2023-12-31", "enddate": "2024-06-30" },
                    { "id": 102, "bom": 10, "processroute": 20, "begindate": "2024-03-01", "enddate": "2024-07-01" } ],
                  "show": [ "pdm_manuversion" ] }
                """);
        // Bill 101 begins 2023-12-31, before both 2024-01-01 and 2024-03-01, so it gets two
        // messages. Bill 102 ends 2024-07-01, past the route's 2024-06-30 but within the BOM's
        // 2024-12-31, so it gets one. Bill 100 matches the route's bounds exactly and is saved, so
        // equal end dates count as inside.
        assertEquals(List.of("生产版本的生失效时间不在BOM版本的生失效时间范围内，请修改数据。",
                "生产版本的生失效时间不在工艺路线版本的生失效时间范围内，请修改数据。",
                "生产版本的生失效时间不在工艺路线版本的生失效时间范围内，请修改数据。"), Cases.messages(out));
        assertEquals(List.of(1, 1, 2), out.getJSONArray("messages").stream().map(m -> ((JSONObject) m).getInteger("index")).toList());
        assertEquals(1, Cases.show(out, "pdm_manuversion").size());
        assertEquals(100L, Cases.show(out, "pdm_manuversion").getJSONObject(0).getLongValue("id"));
    }
}
