/*
 * Saves purchase quotas of category 3 through OutSourceQuotaDimensionValidator. The category's
 * condition is org plus material, optionally with the row dates, and its result is the supplier.
 * The cases cover a clash with submitted quota 90 (org 1, material 5, supplier 7, first half of
 * 2024), a supplier repeated within one org and material, rates of one priority not summing to
 * 100, and overlapping periods when dates are dimensions.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class OutSourceQuotaDimensionValidatorTest {

    private static final String COMBINATION = "同一配额类型中，组织、物料的组合值已存在，请修改。";

    /** A save case: a category on org + material (+ the two dates where asked), a submitted quota of org 1, the bills. */
    private static JSONObject save(boolean dates, String bills) {
        // With dates false this gives ["org","entryentity.material"]. toJSONString then quotes it,
        // so condimensionjson holds the array as text, the same way resultdimensionjson does.
        String condition = "[\"org\",\"entryentity.material\"" + (dates ? ",\"entryentity.effectdate\",\"entryentity.expirydate\"" : "") + "]";
        return Cases.run("""
                { "data": {
                    "bos_org": [ { "id": 1 }, { "id": 2 }, { "id": 3 } ],
                    "bd_material": [ { "id": 5 } ], "bd_supplier": [ { "id": 7 }, { "id": 8 } ],
                    "fmm_quotacategory": [ { "id": 3, "condimension": "组织+物料", "resultdimension": "供应商",
                        "condimensionjson": %s, "resultdimensionjson": "[\\"entryentity.supplier\\"]" } ],
                    "fmm_purquota": [ { "id": 90, "status": "B", "org": 1, "quotacategory": 3, "entryentity": [
                        { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-01-01", "expirydate": "2024-06-30" } ] } ] },
                  "entity": "fmm_purquota", "operation": "save",
                  "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.OutSourceQuotaDimensionValidator" ],
                  "bills": %s, "show": [ "fmm_purquota" ] }
                """.formatted(JSON.toJSONString(condition), bills));
    }

    private static List<Integer> indexes(JSONObject out) {
        return out.getJSONArray("messages").stream().map(m -> ((JSONObject) m).getInteger("index")).toList();
    }

    private static List<Long> stored(JSONObject out) {
        return Cases.show(out, "fmm_purquota").stream().map(q -> ((JSONObject) q).getLong("id")).toList();
    }

    @Test
    void saveRefusesACombinationThatASubmittedQuotaHoldsAndStoresASplitQuota() {
        // Bill 1, for org 2, splits 60 and 40 at priority 1 over two suppliers and is kept. Bill 2
        // repeats org 1 with material 5, which quota 90 already holds, so it is refused at index
        // 1.
        JSONObject out = save(false, """
                [ { "id": 1, "status": "A", "org": 2, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 60, "supplyrank": 1 }, { "material": 5, "supplier": 8, "quotarate": 40, "supplyrank": 1 } ] },
                  { "id": 2, "status": "A", "org": 1, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 8, "quotarate": 100, "supplyrank": 1 } ] } ]
                """);
        assertEquals(List.of(COMBINATION), Cases.messages(out));
        assertEquals(List.of(1), indexes(out));
        assertEquals(List.of(1L, 90L), stored(out));
    }

    /** New bills handed over without a status, as a form hands them over. */
    @Test
    void saveRefusesRatesNotMakingAHundredAndARepeatedSupplier() {
        // In the first bill, rows 1 and 3 repeat supplier 7 although their priorities differ, and
        // priority 1 sums to 60 + 30 = 90. In the second bill, rows 1 and 2 repeat supplier 7 even
        // though their rates make 100.
        JSONObject out = save(false, """
                [ { "org": 2, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 60, "supplyrank": 1 }, { "material": 5, "supplier": 8, "quotarate": 30, "supplyrank": 1 },
                    { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 2 } ] },
                  { "org": 3, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 50, "supplyrank": 1 }, { "material": 5, "supplier": 7, "quotarate": 50, "supplyrank": 1 } ] } ]
                """);
        assertEquals(List.of("第1行，组织、物料相同的数据，供应商存在重复，请修改。",
                "第3行，组织、物料相同的数据，供应商存在重复，请修改。",
                "第1行，组织、物料相同的数据，供应商存在重复，请修改。",
                "第2行，组织、物料相同的数据，供应商存在重复，请修改。",
                "第2行，组织、物料同一优先级配额比例之和不为100，请修改。",
                "第1行，组织、物料同一优先级配额比例之和不为100，请修改。"), Cases.messages(out));
        // Messages are not grouped by bill. Both bills' supplier repeats come before the first
        // bill's rate messages, and those name row 2 before row 1.
        assertEquals(List.of(0, 0, 1, 1, 0, 0), indexes(out));
        assertEquals(List.of(90L), stored(out));
    }

    @Test
    void withDateDimensionsSaveRefusesOverlappingPeriods() {
        // Bill id 1 meets quota 90 on the shared day 2024-06-30. Bill id 2's rows meet on
        // 2024-03-31, and bill id 4's rows overlap through March 2025. Only bill id 3, whose
        // periods part between 06-30 and 07-01, is kept. Here different suppliers still clash, and
        // rows of 100 each at one priority pass once their periods differ.
        JSONObject out = save(true, """
                [ { "id": 1, "status": "A", "org": 1, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 8, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-06-30", "expirydate": "2024-12-31" } ] },
                  { "id": 2, "status": "A", "org": 2, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-01-01", "expirydate": "2024-03-31" },
                    { "material": 5, "supplier": 8, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-03-31", "expirydate": "2024-06-30" } ] },
                  { "id": 3, "status": "A", "org": 3, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-01-01", "expirydate": "2024-06-30" },
                    { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 1, "effectdate": "2024-07-01", "expirydate": "2024-12-31" } ] },
                  { "id": 4, "status": "A", "org": 2, "quotacategory": 3, "entryentity": [
                    { "material": 5, "supplier": 7, "quotarate": 100, "supplyrank": 1, "effectdate": "2025-01-01", "expirydate": "2025-03-31" },
                    { "material": 5, "supplier": 8, "quotarate": 100, "supplyrank": 1, "effectdate": "2025-03-01", "expirydate": "2025-06-30" } ] } ]
                """);
        assertEquals(List.of(COMBINATION, COMBINATION, COMBINATION), Cases.messages(out));
        // The clash with the stored quota, at index 0, is reported after the clashes within bills.
        assertEquals(List.of(1, 3, 0), indexes(out));
        assertEquals(List.of(3L, 90L), stored(out));
    }
}
