/*
 * Imports route workbooks through RouteImportOp and checks the stored pdm_route records.
 * References are looked up by number or by name. A reference that is unapproved, belongs to
 * another org or sits in another process stage is left empty rather than refusing the route. The
 * last test reads the static caches in RouteConst that an import leaves behind. Each case loads
 * reference data and then imports its files in order.
 */
package kd.mmc.fmm.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;
import kd.mmc.fmm.common.constants.RouteConst;

class RouteImportOpTest {

    /**
     * The fragment ends with a comma so it can sit between the data object and the files key. It
     * names an import class in place of an operation and plugins.
     */
    private static final String IMPORT = "\"entity\": \"pdm_route\", \"import\": \"kd.mmc.fmm.opplugin.basedata.RouteImportOp\",";

    /** route.xlsx: R1 (type A, group G1; op 10 at WC1, op 20 at WC2 of org O2; seq 2 from 1, out 10, in 99), R2 (type B). */
    @Test
    void importSavesEveryReadRouteAndClearsInvalidData() {
        // The first file is not a workbook, so the import has to go on to the second. The results
        // hold one entry per file, in file order.
        JSONObject out = Cases.run("""
                { "data": {
                    "bos_org": [ { "id": 100, "number": "O1", "status": "C", "enable": "1" },
                                 { "id": 200, "number": "O2", "status": "C", "enable": "1" } ],
                    "bd_measureunits": [ { "id": 5, "number": "PCS" } ],
                    "bd_material": [ { "id": 1, "number": "M1", "status": "C", "enable": "1", "baseunit": 5 } ],
                    "mpdm_workprocedure": [ { "id": 20, "number": "OP10", "name": "Cut", "status": "C", "enable": "1", "createorg": 100 } ],
                    "mpdm_proctrlstrategy": [ { "id": 30, "number": "ST1", "status": "C", "enable": "1", "createorg": 100, "promode": "A" },
                                             { "id": 31, "number": "ST2", "status": "C", "enable": "1", "createorg": 100, "promode": "B" } ],
                    "mpdm_workcentre": [ { "id": 40, "number": "WC1", "status": "C", "enable": "1", "createorg": 100, "processstrategy": 31 },
                                         { "id": 41, "number": "WC2", "status": "C", "enable": "1", "createorg": 200 } ],
                    "pdm_route": [ { "id": 60, "number": "R1", "status": "C", "enable": "1", "createorg": 100 } ] },
                """ + IMPORT + """
                  "files": [ "route-not-a-workbook.xlsx", "route.xlsx" ], "show": [ "pdm_route" ] }""");

        JSONArray results = out.getJSONArray("results");
        // The first file's parse failure is logged with 0 in front of the message, and it is not
        // thrown.
        assertTrue(results.getJSONObject(0).getJSONArray("log").contains("0: 解析异常，请查日志分析"));
        JSONArray saved = results.getJSONObject(1).getJSONArray("data");
        assertEquals(2, saved.size());
        assertTrue(saved.getJSONObject(0).getBooleanValue("success") && saved.getJSONObject(1).getBooleanValue("success"));

        // Index 0 is the preloaded route 60, so the imported R1 and R2 sit at 1 and 2.
        JSONArray routes = Cases.show(out, "pdm_route");
        JSONObject r1 = routes.getJSONObject(1);
        // R1, of type A, keeps material 1 and has its group G1 blanked. R2, of type B, keeps G1
        // and has no material.
        assertEquals("", r1.getString("materialgroup"));
        assertEquals(1, r1.getIntValue("material"));
        JSONArray process = r1.getJSONArray("processentry");
        assertEquals(40, process.getJSONObject(0).getIntValue("workcenter"));
        // WC2 is created by org 200 (O2) rather than 100, so the second operation's work centre
        // stays unset, while WC1 resolves to 40.
        assertNull(process.getJSONObject(1).get("workcenter"));
        // Entry index 1 is sequence 2. Its input 99 names no operation on the route, which has
        // only 10 and 20, so the input is blanked while output 10 stays.
        JSONObject seq2 = r1.getJSONArray("entryentity").getJSONObject(1);
        assertEquals("10", seq2.getString("output"));
        assertEquals("", seq2.getString("input"));
        JSONObject r2 = routes.getJSONObject(2);
        assertEquals("G1", r2.getString("materialgroup"));
        assertNull(r2.get("material"));
    }

    /**
     * route-names.xlsx keys by name: R3 (op 10 Cut, op 20 Weld, not approved; seq 3 of type C
     * referring to 2, out 10, in 20).
     */
    @Test
    void lookupsByNameUnapprovedReferencesAndTypeCSequence() {
        // Reference records here carry names only, so each lookup has to match on name. Route R3
        // exists twice: as 61 (status B, org 100) and as 62 (status A, no org).
        JSONObject out = Cases.run("""
                { "data": {
                    "bos_org": [ { "id": 100, "number": "O1", "name": "Org1", "status": "C", "enable": "1" } ],
                    "bd_measureunits": [ { "id": 5 } ],
                    "bd_material": [ { "id": 1, "name": "Steel", "status": "C", "enable": "1", "baseunit": 5 } ],
                    "mpdm_workprocedure": [ { "id": 20, "name": "Cut", "status": "C", "enable": "1", "createorg": 100 },
                                           { "id": 21, "name": "Weld", "status": "A", "enable": "1", "createorg": 100 } ],
                    "mpdm_proctrlstrategy": [ { "id": 30, "name": "Std", "status": "C", "enable": "1", "createorg": 100, "promode": "A" } ],
                    "mpdm_workcentre": [ { "id": 40, "name": "Line", "status": "C", "enable": "1", "createorg": 100, "processstrategy": 30 } ],
                    "pdm_route": [ { "id": 61, "number": "R3", "status": "B", "enable": "1", "createorg": 100 },
                                   { "id": 62, "number": "R3", "status": "A", "enable": "1" } ] },
                """ + IMPORT + """
                  "files": [ "route-names.xlsx" ], "show": [ "pdm_route" ] }""");

        // As in the first test, the imported route follows the two preloaded records.
        JSONObject r3 = Cases.show(out, "pdm_route").getJSONObject(2);
        JSONArray process = r3.getJSONArray("processentry");
        // Cut resolves to procedure 20. Weld (21) has status A rather than C, so the second
        // operation is left empty.
        assertEquals(20, process.getJSONObject(0).getIntValue("operation"));
        assertNull(process.getJSONObject(1).get("operation"));
        JSONObject seq3 = r3.getJSONArray("entryentity").getJSONObject(1);
        // The type C row stores its reference as "1" although the workbook names 2, and it keeps
        // output 10 and input 20.
        assertEquals("1", seq3.getString("reference"));
        assertEquals("10", seq3.getString("output"));
        assertEquals("20", seq3.getString("input"));
    }

    /**
     * route-activities.xlsx: R5 of O1 with op 10 (supplier S1, workshop WS1; activities A1 with
     * F1/F2 and A2) and op 20 (supplier S2, workshop WS2; activity A1 with F1/F1).
     */
    @Test
    void importReadsActivitiesAndClearsWhatAnotherOrgOrStageHolds() {
        // A1, S1 and WS1 belong to org 100 (O1, the route's org), while A2, S2 and WS2 belong to
        // org 200. Formula F1 is in stage P like A1, and F2 is in stage Q.
        JSONObject out = Cases.run("""
                { "data": {
                    "bos_org": [ { "id": 100, "number": "O1" }, { "id": 200, "number": "O2" } ],
                    "mpdm_processactivity": [ { "id": 50, "number": "A1", "status": "C", "enable": "1", "createorg": 100, "processstage": "P" },
                                              { "id": 51, "number": "A2", "status": "C", "enable": "1", "createorg": 200, "processstage": "P" } ],
                    "mpdm_formula": [ { "id": 55, "number": "F1", "processstage": "P" }, { "id": 56, "number": "F2", "processstage": "Q" } ],
                    "bd_supplier": [ { "id": 70, "number": "S1", "status": "C", "enable": "1", "createorg": 100 },
                                     { "id": 71, "number": "S2", "status": "C", "enable": "1", "createorg": 200 } ],
                    "mpdm_workshopsetup": [ { "id": 80, "number": "WS1", "status": "C", "enable": "1", "createorg": 100 },
                                            { "id": 81, "number": "WS2", "status": "C", "enable": "1", "createorg": 200 } ] },
                """ + IMPORT + """
                  "files": [ "route-activities.xlsx" ], "show": [ "pdm_route" ] }""");

        JSONArray process = Cases.show(out, "pdm_route").getJSONObject(0).getJSONArray("processentry");
        JSONObject op10 = process.getJSONObject(0);
        assertEquals(70, op10.getIntValue("supplier"));
        assertEquals(80, op10.getIntValue("productionworkshop"));
        JSONArray activities = op10.getJSONArray("actentryentity");
        // F1 matches A1's stage P and is kept as 55. F2 is in stage Q, so the row's second formula
        // is cleared.
        assertEquals(List.of(50, 55), List.of(activities.getJSONObject(0).getIntValue("activity"), activities.getJSONObject(0).getIntValue("standardformula")));
        assertNull(activities.getJSONObject(0).get("standardformula1"));
        // A2 belongs to org 200, so the second activity is cleared.
        assertNull(activities.getJSONObject(1).get("activity"));
        assertNull(activities.getJSONObject(1).get("standardformula"));
        JSONObject op20 = process.getJSONObject(1);
        // S2 and WS2 belong to org 200, so operation 20 keeps neither of them. Its activity A1
        // still keeps F1 as second formula 55.
        assertNull(op20.get("supplier"));
        assertNull(op20.get("productionworkshop"));
        assertEquals(55, op20.getJSONArray("actentryentity").getJSONObject(0).getIntValue("standardformula1"));
    }

    /** route-numeric.xlsx: route 2001 of O1 with material 1001, both cells typed as numbers. */
    @Test
    void numericCodesAreLookedUpAsTextAndANewImportForgetsTheLastOnesRoutes() {
        // The template has two blanks: the preloaded route's number, whose process entry carries
        // an ECN id, and the workbook to import.
        String data = """
                { "data": { "bos_org": [ { "id": 100, "number": "O1" } ], "bd_measureunits": [ { "id": 5 } ],
                    "bd_material": [ { "id": 1, "number": "1001", "status": "C", "enable": "1", "baseunit": 5 } ],
                    "pdm_route": [ { "id": 60, "number": "%s", "createorg": 100, "processentry": [ { "entryecnid": 9 } ] } ] },
                """ + IMPORT + """
                  "files": [ "%s" ] }""";
        // The first import, of route.xlsx, fills the caches that the second import has to replace.
        Cases.run(data.formatted("R1", "route.xlsx"));
        Cases.run(data.formatted("2001", "route-numeric.xlsx"));

        // The static cache holds route 2001, read from a numeric cell, under the text key "2001"
        // with org O1. Nothing of R1 from the first run remains in it.
        assertEquals(Map.of("2001", List.of("O1")), RouteConst.existEcnRoute);
        // The material cache likewise holds only 1001 as text, and not M1.
        assertEquals(Set.of("1001"), RouteConst.materialUnitMap.keySet());
    }
}
