/*
 * Saves recipes through the program validator and checks three groups of rules on the process rows
 * and component rows. Only bills that raise no message are expected in the stored table.
 */
package kd.mmc.fmm.opplugin.program;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProgramProNoRepeatValidatorTest {

    private static JSONObject save(String bills) {
        // Seeds one material, M1 with id 5, which every component row points at; the bills text
        // must already be a JSON array.
        return Cases.run("""
                { "data": { "bd_material": [ { "id": 5, "number": "M1" } ] },
                  "entity": "fmm_program", "operation": "save",
                  "plugins": [ "kd.mmc.fmm.opplugin.program.ProgramProNoRepeatValidator" ],
                  "bills": %s, "show": [ "fmm_program" ] }
                """.formatted(bills));
    }

    @Test
    void saveRefusesRepeatedProcessNumbersAndStoresAGoodRecipe() {
        // P0 uses process number 10 twice, and P1 uses 10 and 20 once each.
        JSONObject out = save("""
                [ { "number": "P0", "entryentity": [ { "processno": "10" }, { "processno": "20" }, { "processno": "10" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] },
                  { "number": "P1", "entryentity": [ { "processno": "10" }, { "processno": "20" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] } ]
                """);
        assertEquals(List.of("工序号“10”重复，请修改。"), Cases.messages(out));
        JSONArray saved = Cases.show(out, "fmm_program");
        assertEquals(1, saved.size());
        assertEquals("P1", saved.getJSONObject(0).getString("number"));
    }

    @Test
    void saveChecksProcessDatesAndStorePoints() {
        // P0's row 2 starts and ends May 1. P1's store points 10 (Jan 1–Jun 30) and 30 (Mar 1–Dec
        // 31) overlap from March. P2's store points touch only on Jun 30. P3's two store points
        // share the same range.
        JSONObject out = save("""
                [ { "number": "P0", "entryentity": [ { "processno": "10" },
                      { "processno": "20", "validate": "2024-05-01", "invalidate": "2024-05-01" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] },
                  { "number": "P1", "entryentity": [
                      { "processno": "10", "storepoint": true, "validate": "2024-01-01", "invalidate": "2024-06-30" },
                      { "processno": "20", "validate": "2024-01-01", "invalidate": "2024-12-31" },
                      { "processno": "30", "storepoint": true, "validate": "2024-03-01", "invalidate": "2024-12-31" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] },
                  { "number": "P2", "entryentity": [
                      { "processno": "10", "storepoint": true, "validate": "2024-01-01", "invalidate": "2024-06-30" },
                      { "processno": "20", "storepoint": true, "validate": "2024-06-30", "invalidate": "2024-12-31" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] },
                  { "number": "P3", "entryentity": [
                      { "processno": "10", "storepoint": true, "validate": "2024-01-01", "invalidate": "2024-06-30" },
                      { "processno": "20", "storepoint": true, "validate": "2024-01-01", "invalidate": "2024-06-30" } ],
                    "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 } ] } ]
                """);
        // The first message says the validity date must be greater than the invalidity date, so
        // equal dates are refused; P2, whose ranges share only a boundary day, is the one stored.
        assertEquals(List.of("工序第\"2\"行生效时间必须大于失效时间。", "同一生效时间内，只能存在一个入库点工序。",
                "同一生效时间内，只能存在一个入库点工序。"), Cases.messages(out));
        assertEquals("P2", Cases.show(out, "fmm_program").getJSONObject(0).getString("number"));
    }

    @Test
    void saveChecksComponentRows() {
        // P0 has no component rows. P1's row 2 starts May 1 and ends Apr 1. P2's bands 0..10 and
        // 5..20 overlap. P3's type A row has no material, and P4's numerator is 0. P5 has a type C
        // row without material and bands 0..10 and 10..20 that only touch.
        JSONObject out = save("""
                [ { "number": "P0" },
                  { "number": "P1", "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1 },
                      { "entrymaterial": 5, "entryqtynumerator": 1, "entryvaliddate": "2024-05-01", "entryinvaliddate": "2024-04-01" } ] },
                  { "number": "P2", "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 1, "qtyentry": [
                      { "qtyentrybatchstartqty": 0, "qtyentrybatchendqty": 10 }, { "qtyentrybatchstartqty": 5, "qtyentrybatchendqty": 20 } ] } ] },
                  { "number": "P3", "groupentity": [ { "prodtype": "A", "entryqtynumerator": 1 } ] },
                  { "number": "P4", "groupentity": [ { "entrymaterial": 5, "entryqtynumerator": 0 } ] },
                  { "number": "P5", "groupentity": [ { "prodtype": "C", "entryqtynumerator": 1 }, { "entrymaterial": 5, "entryqtynumerator": 2, "qtyentry": [
                      { "qtyentrybatchstartqty": 0, "qtyentrybatchendqty": 10 }, { "qtyentrybatchstartqty": 10, "qtyentrybatchendqty": 20 } ] } ] } ]
                """);
        assertEquals(List.of("配方“P0”物料分录为空，请修改。",
                "组件第\"2\"行生效时间必须大于失效时间。",
                "组件第1行，阶梯用量区间重叠，请修改。",
                "配方“P3”第“1”行组件物料为空，请修改。",
                "配方“P4”第“1”行组件物料“M1”的标准用量分子需大于0。"), Cases.messages(out));
        // P5 is stored, so the type C row without material and the touching bands at 10 are both
        // accepted.
        assertEquals("P5", Cases.show(out, "fmm_program").getJSONObject(0).getString("number"));
    }
}
