/*
 * Checks work shift schemes through IndustryTimeRelValidator. Delete is refused while a daily plan
 * row points at one of the scheme's entries. Save rejects empty entries or slots, a slot whose
 * start equals its end, overlapping slots, and two schemes with the same slots.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class IndustryTimeRelValidatorTest {

    @Test
    void deleteRefusesASchemeThatADailyPlanUses() {
        // a daily plan row holds the scheme entry's id (t_sfc_dpentry_plan.ftimeslotproid = t_fmm_schemeentry.fentryid)
        JSONObject out = Cases.run("""
                { "data": {
                    "fmm_workshift": [ { "id": 1, "schemeentry": [ { "id": 11, "schemename": "早班" } ] },
                                       { "id": 2, "schemeentry": [ { "id": 21, "schemename": "晚班" } ] } ],
                    "sfc_dailyplan": [ { "id": 50, "taskname": "T1", "planentry": [ { "timeslotpro": 11 } ] } ] },
                  "entity": "fmm_workshift", "operation": "delete",
                  "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.IndustryTimeRelValidator" ],
                  "ids": [ 1, 2 ], "show": [ "fmm_workshift" ] }
                """);
        // Shift 1's entry 11 is used by task T1, so shift 1 is refused and stays. Shift 2's entry
        // 21 is unused, so shift 2 is deleted.
        assertEquals(List.of("时间段方案第早班被任务T1引用，不允许删除。"), Cases.messages(out));
        JSONArray left = Cases.show(out, "fmm_workshift");
        assertEquals(1, left.size());
        assertEquals(1L, left.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void saveReportsEachSlotFaultAndStoresAGoodScheme() {
        // Bill 3's slot from 8 to 8 counts as 24 hours. In bill 4, 8–12 and 12–14 share 12 and
        // count as overlapping, while 15–17 does not. Bill 5's scheme B lists A's slots in another
        // order and still matches. Bill 6's scheme B ends at 20, so bill 6 alone is saved.
        JSONObject out = Cases.run("""
                { "entity": "fmm_workshift", "operation": "save",
                  "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.IndustryTimeRelValidator" ],
                  "bills": [
                    { "id": 1, "schemeentry": [ { "schemename": "A" } ] },
                    { "id": 2 },
                    { "id": 3, "schemeentry": [ { "schemename": "A", "subentry": [ { "workstarttime": 8, "workendtime": 8 } ] } ] },
                    { "id": 4, "schemeentry": [ { "schemename": "A", "subentry": [
                        { "workstarttime": 8, "workendtime": 12 }, { "workstarttime": 15, "workendtime": 17 }, { "workstarttime": 12, "workendtime": 14 } ] } ] },
                    { "id": 5, "schemeentry": [
                        { "schemename": "A", "subentry": [ { "workstarttime": 8, "workendtime": 12 }, { "workstarttime": 13, "workendtime": 17 } ] },
                        { "schemename": "B", "subentry": [ { "workstarttime": 13, "workendtime": 17 }, { "workstarttime": 8, "workendtime": 12 } ] } ] },
                    { "id": 6, "schemeentry": [
                        { "schemename": "A", "subentry": [ { "workstarttime": 8, "workendtime": 12 }, { "workstarttime": 13, "workendtime": 17 } ] },
                        { "schemename": "B", "subentry": [ { "workstarttime": 8, "workendtime": 12 }, { "workstarttime": 18, "workendtime": 20 } ] } ] } ],
                  "show": [ "fmm_workshift" ] }
                """);
        // Each failing bill gets one message, in bill order, and row numbers start at 1.
        assertEquals(List.of("时间段方案第1行对应时间段信息为空。",
                "时间段方案分录不能为空。",
                "第1行时间段方案分录对应第1行时间段信息,工作时间不能为24小时！",
                "第1行时间段方案分录对应第[1, 3]行分录时间信息段有重叠！",
                "时间段方案A与B的时间段一致，不允许。"), Cases.messages(out));
        JSONArray saved = Cases.show(out, "fmm_workshift");
        assertEquals(1, saved.size());
        assertEquals(6L, saved.getJSONObject(0).getLongValue("id"));
    }
}
