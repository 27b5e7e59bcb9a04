/*
 * Audits two manufacturing BOMs with the cost BOM sync operation. For BOM 100 an existing cost BOM
 * already points at it and is rewritten. BOM 101 has none, so a new cost BOM is created. In both
 * cases component rows and change-order numbers and ids are copied across.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBomSyncCostBomForAuditOpTest {

    @Test
    void auditCreatesTheCostBomOrUpdatesTheOneOfAnEarlierAudit() {
        // Cost BOM 300 already refers to BOM 100 through srcbom and holds an old row with
        // entryecnno "OLD".
        JSONObject out = Cases.run("""
            {"data":{
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1"}],
                "fmm_costbom":[{"id":300,"number":"B0","srcbom":100,"entry":[{"entrymaterialid":1,"entryecnno":"OLD"}]}],
                "pdm_mftbom":[
                  {"id":100,"number":"B0","status":"B","materialid":1,
                    "entry":[{"entrymaterialid":2,"entryqtynumerator":2,"entryecnno":"ECN1","entryecnid":77}]},
                  {"id":101,"number":"B1","status":"B","materialid":2,
                    "entry":[{"entrymaterialid":1,"entryecnno":"ECN2","entryecnid":78}]}]},
              "entity":"pdm_mftbom","operation":"audit",
              "plugins":["kd.mmc.fmm.opplugin.mftbom.MFTBomSyncCostBomForAuditOp"],
              "ids":[100, 101],"show":["pdm_mftbom","fmm_costbom"]}
            """);

        JSONArray boms = Cases.show(out, "pdm_mftbom");
        // The audit moves BOM 100 from B to C.
        assertEquals("C", boms.getJSONObject(0).getString("status"));
        JSONArray costBoms = Cases.show(out, "fmm_costbom");
        assertEquals(2, costBoms.size());
        JSONObject updated = costBoms.getJSONObject(0);
        assertEquals(300, updated.getLongValue("id"));
        assertEquals(100, updated.getLongValue("srcbom"));
        JSONArray rows = updated.getJSONArray("entry");
        // The old row is gone; the single row now mirrors BOM 100's component: material 2,
        // numerator 2 and ECN1/77.
        assertEquals(1, rows.size());
        assertEquals(2, rows.getJSONObject(0).getLongValue("entrymaterialid"));
        assertEquals(2, rows.getJSONObject(0).getIntValue("entryqtynumerator"));
        assertEquals("ECN1", rows.getJSONObject(0).getString("entryecnno"));
        assertEquals(77, rows.getJSONObject(0).getLongValue("entryecnid"));
        // The new cost BOM sits after the existing one and takes its source, material and
        // change-order data from BOM 101.
        JSONObject created = costBoms.getJSONObject(1);
        assertEquals(101, created.getLongValue("srcbom"));
        assertEquals(2, created.getLongValue("materialid"));
        assertEquals("ECN2", created.getJSONArray("entry").getJSONObject(0).getString("entryecnno"));
        assertEquals(78, created.getJSONArray("entry").getJSONObject(0).getLongValue("entryecnid"));
    }
}
