/*
 * Submits two manufacturing BOMs through the submit operation. The test checks that one is moved
 * to status B with its material master ids, row sequences and config properties filled from the
 * seeded masters. It also checks that a BOM whose product has no production info is refused and
 * left at A.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBOMSubmitOpTest {

    @Test
    void submitsTheBomWithItsMaterialMastersAndRowSequences() {
        // BOM 100 points at info records 11, 12 and 13; BOM 101 gives only master id 1 and no
        // production info, which triggers the single message.
        JSONObject out = Cases.run("""
            {"data":{
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1","configproperties":"1"},{"id":3,"number":"C2"}],
                "bd_materialmftinfo":[{"id":11,"masterid":1},{"id":12,"masterid":2},{"id":13,"masterid":3,"isjointproduct":true}],
                "pdm_bomtype":[{"id":20,"purpose":"A","checkrepeat":"A"}],
                "pdm_mftbom":[
                  {"id":100,"number":"B0","status":"A","type":20,"material":11,
                    "entry":[{"entrytype":"A","entrymaterial":12,"entryqtynumerator":1}],
                    "copentry":[{"copentrymaterial":13}]},
                  {"id":101,"number":"B1","status":"A","type":20,"materialid":1}]},
              "entity":"pdm_mftbom","operation":"submit",
              "plugins":["kd.mmc.fmm.opplugin.mftbom.MFTBOMSubmitOp"],
              "ids":[100, 101],"show":["pdm_mftbom"]}
            """);

        assertEquals(List.of("提交失败：请先填写物料生产信息，BOM“：B1”产品编码对应生产信息为空。"), Cases.messages(out));
        JSONArray boms = Cases.show(out, "pdm_mftbom");
        JSONObject bom = boms.getJSONObject(0);
        assertEquals("B", bom.getString("status"));
        // Master id 1 is taken from info 11's masterid.
        assertEquals(1, bom.getLongValue("materialid"));
        JSONObject row = bom.getJSONArray("entry").getJSONObject(0);
        assertEquals(2, row.getLongValue("entrymaterialid"));
        assertEquals(1, row.getIntValue("entryseq"));
        // Copied from material 2's configproperties.
        assertEquals("1", row.getString("configproperties"));
        JSONObject cop = bom.getJSONArray("copentry").getJSONObject(0);
        assertEquals(3, cop.getLongValue("copentrymaterialid"));
        assertEquals(1, cop.getIntValue("copentryseq"));
        // The refused BOM B1 keeps status A.
        assertEquals("A", boms.getJSONObject(1).getString("status"));
    }
}
