/*
 * Runs the process route save validator over pdm_route bills through Cases.run and checks three
 * outcomes: which bills are refused, the Chinese message each refusal produces, and what the
 * "show" section returns as stored. Each test seeds reference tables such as units, materials,
 * control strategies and work centres. It then submits bills built from JSON text and compares the
 * messages in order, since one bill can produce several.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProcessRouteSaveValidatorTest {

    /**
     * Closing fragment shared by every bill: a single main sequence "1" of type "A" followed by
     * the brace that ends the bill object, so each bill string must end with MAIN.
     */
    private static final String MAIN = "\"entryentity\": [ { \"processseq\": \"1\", \"processseqtype\": \"A\" } ] }";

    /**
     * Wraps the seeded tables in "data" and the bills in a JSON array, so callers pass bare table
     * and bill text with no outer brackets.
     */
    private static JSONObject save(String data, String bills) {
        return Cases.run("{ \"data\": {" + data + "}, \"entity\": \"pdm_route\", \"operation\": \"save\","
                + " \"plugins\": [ \"kd.mmc.fmm.opplugin.basedata.validator.ProcessRouteSaveValidator\" ],"
                + " \"bills\": [" + bills + "], \"show\": [ \"pdm_route\" ] }");
    }

    @Test
    void savesAGoodRouteAndRefusesDroppingARowWithAChangeOrder() {
        // Route 60's entry 601 carries entryecnid 9 and route 61's entries carry none. The bills
        // save a new route G, route 60 without 601 and route 61 without 611, so only the drop in
        // route 60 touches a row with change data.
        JSONObject out = save("""
                "bd_measureunits": [ { "id": 5 } ], "bd_material": [ { "id": 1, "baseunit": 5 } ],
                "mpdm_proctrlstrategy": [ { "id": 30, "promode": "A" } ],
                "mpdm_workshopsetup": [ { "id": 70 }, { "id": 71 } ], "mpdm_workcentre": [ { "id": 40, "workshop": 70 } ],
                "pdm_route": [
                  { "id": 60, "number": "R60", "processentry": [ { "id": 601, "parent": "1", "operationno": "10", "entryecnid": 9 },
                                                                  { "id": 602, "parent": "1", "operationno": "20" } ], """ + MAIN + """
                , { "id": 61, "number": "R61", "processentry": [ { "id": 611, "parent": "1", "operationno": "10" },
                                                                  { "id": 612, "parent": "1", "operationno": "20" } ], """ + MAIN + "]", """
                { "number": "G", "processtype": "A", "material": 1, "unit": 5,
                  "processentry": [ { "parent": "1", "operationno": "10", "headunit": 5, "workcenter": 40, "oprctrlstrategy": 30, "machiningtype": "A" },
                                    { "parent": "1", "operationno": "20", "headunit": 5, "workcenter": 40, "productionworkshop": 71 } ], """ + MAIN + """
                , { "id": 60, "number": "R60", "processentry": [ { "id": 602, "parent": "1", "operationno": "20" } ], """ + MAIN + """
                , { "id": 61, "number": "R61", "processentry": [ { "id": 612, "parent": "1", "operationno": "20" } ], """ + MAIN);

        JSONObject message = out.getJSONArray("messages").getJSONObject(0);
        assertEquals(1, out.getJSONArray("messages").size());
        // Index 1 is the second bill, route R60; the message says its process entries already have
        // engineering change data, so rows may not be deleted.
        assertEquals(1, message.getIntValue("index"));
        assertEquals("工艺路线“R60”的工序信息分录已经存在工程变更维护数据，不允许进行分录删除操作。", message.getString("message"));
        // Rows 0 and 1 are routes 60 and 61. Route 60 keeps both stored entries because its save
        // was refused, and route 61 is saved with one; row 2 is the new route G.
        JSONArray routes = Cases.show(out, "pdm_route");
        assertEquals(2, routes.getJSONObject(0).getJSONArray("processentry").size());
        assertEquals(1, routes.getJSONObject(1).getJSONArray("processentry").size());
        JSONArray good = routes.getJSONObject(2).getJSONArray("processentry");
        // G's first entry gave no workshop and gets 70, the workshop of work centre 40; the second
        // keeps its own 71.
        assertEquals(70, good.getJSONObject(0).getIntValue("productionworkshop"));
        assertEquals(71, good.getJSONObject(1).getIntValue("productionworkshop"));
    }

    @Test
    void unitAndMachiningTypeChecks() {
        // Bill U breaks three rules. Its unit 6 differs from material 1's base unit 5, row 1's
        // machining type B differs from strategy 30's mode A, and row 2's head unit 5 differs from
        // unit 6. Bill V also has unit 6, but its processtype is B.
        JSONObject out = save("""
                "bd_measureunits": [ { "id": 5 }, { "id": 6 } ], "bd_material": [ { "id": 1, "baseunit": 5 } ],
                "mpdm_proctrlstrategy": [ { "id": 30, "promode": "A" } ]""", """
                { "number": "U", "processtype": "A", "material": 1, "unit": 6,
                  "processentry": [ { "parent": "1", "operationno": "10", "headunit": 6, "oprctrlstrategy": 30, "machiningtype": "B" },
                                    { "parent": "1", "operationno": "20", "headunit": 5, "oprctrlstrategy": 30, "machiningtype": "A" } ], """ + MAIN + """
                , { "number": "V", "processtype": "B", "material": 1, "unit": 6,
                  "processentry": [ { "parent": "1", "operationno": "10", "headunit": 6 } ], """ + MAIN);

        assertEquals(Arrays.asList("物料基本单位与基本信息页签“计量单位”不一致，请修改。",
                "“加工类型”与工序控制策略对应的加工类型不一致，请修改。",
                "基本信息页签“计量单位”与工序明细“表头单位”不一致，请修改。"), Cases.messages(out));
        // Only V is stored, so the unit mismatch that refuses U does not stop V.
        assertEquals("V", Cases.show(out, "pdm_route").getJSONObject(0).getString("number"));
    }

    @Test
    void overlappingDatesOfRepeatedOperationsAndStoragePoints() {
        // In sequence 1, operation 10 runs Jan 1 to Jan 31 and again from Jan 31, so the shared
        // day counts as overlap. Operation 20 ends Jan 30 and restarts Jan 31, so it passes. Both
        // operation 10 rows are storage points, which adds the second message.
        JSONObject out = save("", """
                { "number": "O", "processentry": [
                    { "parent": "1", "operationno": "10", "entryvaliddate": "2024-01-01", "entryinvaliddate": "2024-01-31", "storagepoint": true },
                    { "parent": "1", "operationno": "10", "entryvaliddate": "2024-01-31", "storagepoint": true },
                    { "parent": "1", "operationno": "20", "entryvaliddate": "2024-01-01", "entryinvaliddate": "2024-01-30" },
                    { "parent": "1", "operationno": "20", "entryvaliddate": "2024-01-31" },
                    { "parent": "2", "operationno": "10" } ],
                  "entryentity": [ { "processseq": "1", "processseqtype": "A" },
                                   { "processseq": "2", "processseqtype": "B", "reference": "1", "output": "10", "input": "20" } ] }""");

        // No message names sequence 2, although it also holds an operation 10 and references
        // sequence 1 with operations 10 and 20.
        assertEquals(Arrays.asList("工艺路线“O”，工序序列“1”，存在相同的工序号“10”，生效时间和失效时间区间重叠，请修改。",
                "工艺路线O，在生效时间和失效时间区间重叠内入库点不唯一，请修改。"), Cases.messages(out));
    }

    @Test
    void sequenceRules() {
        // Sequence 3 references the type B sequence 2 and an input 30 that sequence 2 lacks.
        // Number 3 is used twice, and the second row points at a missing sequence 9. Sequence 4 is
        // type A but not numbered 1, and its output 99 is missing from sequence 1. Route T has
        // only a type B sequence.
        JSONObject out = save("", """
                { "number": "S", "processentry": [ { "parent": "1", "operationno": "10" }, { "parent": "2", "operationno": "20" } ],
                  "entryentity": [ { "processseq": "1", "processseqtype": "A" },
                                   { "processseq": "2", "processseqtype": "B", "reference": "1", "output": "10", "input": "10" },
                                   { "processseq": "3", "processseqtype": "C", "reference": "2", "output": "20", "input": "30" },
                                   { "processseq": "3", "processseqtype": "B", "reference": "9" },
                                   { "processseq": "4", "processseqtype": "A", "reference": "1", "output": "99", "input": "10" } ] },
                { "number": "T", "entryentity": [ { "processseq": "1", "processseqtype": "B" } ] }""");

        List<String> expected = Arrays.asList("序列2为并行序列，不可作为参照序列，请修改。",
                "工艺路线“S”，工序序列“3”的参照序列“2”中工序“30”不存在，请修改转入工序。",
                "第3行与第4行序列号重复。",
                "序列“3”的参照序列“9”不存在。",
                "主序列序列号固定为“1”，请修改。",
                "工艺路线“S”，工序序列“4”的参照序列“1”中工序“99”不存在，请修改转出工序。",
                "主序列序列号固定为“1”，请修改。",
                "工艺路线“T”，必须录入主序列，请修改。");
        assertEquals(expected, Cases.messages(out));
        // Every bill produced errors, so nothing is stored.
        assertEquals(Collections.emptyList(), Cases.show(out, "pdm_route"));
    }
}
