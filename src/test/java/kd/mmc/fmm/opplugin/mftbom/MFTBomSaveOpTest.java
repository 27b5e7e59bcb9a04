/*
 * Saves two manufacturing BOMs through the save operation under a BOM type with purpose A. The
 * test checks that the product whose material has a config property is refused and the other BOM
 * is stored.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBomSaveOpTest {

    @Test
    void savesAGoodBomAndRefusesAConfiguredProductForManufacturing() {
        // Material 4 (P2) carries configproperties "2"; P1 has none.
        JSONObject out = Cases.run("""
            {"data":{
                "bos_org":[{"id":100,"name":"Org1"}],
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1"},
                    {"id":4,"number":"P2","configproperties":"2"}],
                "bd_materialmftinfo":[{"id":11,"masterid":1,"createorg":100,"status":"C","enable":"1"},
                    {"id":12,"masterid":2,"createorg":100,"status":"C","enable":"1"},
                    {"id":14,"masterid":4,"createorg":100,"status":"C","enable":"1"}],
                "pdm_bomtype":[{"id":20,"purpose":"A","checkrepeat":"A"}]},
              "entity":"pdm_mftbom","operation":"save",
              "plugins":["kd.mmc.fmm.opplugin.mftbom.MFTBomSaveOp"],
              "bills":[
                {"number":"B0","type":20,"createorg":100,"materialid":1,"entry":[{"entrytype":"A","entrymaterialid":2}]},
                {"number":"B1","type":20,"createorg":100,"materialid":4,"entry":[{"entrytype":"A","entrymaterialid":2}]}],
              "show":["pdm_mftbom"]}
            """);

        assertEquals(1, out.getJSONArray("messages").getJSONObject(0).getIntValue("index"));
        // The message says that with purpose manufacturing only products with an empty config
        // property are allowed; it belongs to bill index 1, B1.
        assertEquals(List.of("BOM类型.用途=制造，只能导入配置属性为空的产品编码。"), Cases.messages(out));
        JSONArray boms = Cases.show(out, "pdm_mftbom");
        assertEquals(1, boms.size());
        assertEquals("B0", boms.getJSONObject(0).getString("number"));
    }
}
