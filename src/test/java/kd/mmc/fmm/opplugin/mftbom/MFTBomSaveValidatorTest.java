/*
 * Saves manufacturing BOMs through the save validator against shared seeded data. It compares each
 * message's bill index, level and text so that warnings and errors can be told apart. The tests
 * cover missing production info, components or co-products that repeat the product, and repeated
 * components under two repeat-check settings.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBomSaveValidatorTest {

    /** Product P1 (1) and components C1 (2), C2 (3) have audited, enabled info in org 100; P3 (5) only unaudited info. */
    private static JSONObject save(String bills) {
        // Type 20 sets checkrepeat "B" and type 21 sets "C"; the bills text is placed into the
        // JSON array by formatted.
        return Cases.run("""
            {"data":{
                "bos_org":[{"id":100,"name":"Org1"},{"id":101,"name":"Org2"}],
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1"},{"id":3,"number":"C2"},{"id":5,"number":"P3"}],
                "bd_materialmftinfo":[{"id":11,"masterid":1,"createorg":100,"status":"C","enable":"1"},
                    {"id":12,"masterid":2,"createorg":100,"status":"C","enable":"1"},
                    {"id":13,"masterid":3,"createorg":100,"status":"C","enable":"1"},
                    {"id":15,"masterid":5,"createorg":100,"status":"B","enable":"1"}],
                "pdm_bomtype":[{"id":20,"purpose":"A","checkrepeat":"B"},{"id":21,"purpose":"A","checkrepeat":"C"}]},
              "entity":"pdm_mftbom","operation":"save",
              "plugins":["kd.mmc.fmm.opplugin.mftbom.MFTBomSaveValidator"],
              "bills":[%s],"show":["pdm_mftbom"]}
            """.formatted(bills));
    }

    /** Each message as "index level text". */
    private static List<String> messages(JSONObject out) {
        // Maps each entry of "messages" to one string, keeping the list order that the assertions
        // rely on.
        return out.getJSONArray("messages").stream().map(m -> (JSONObject) m)
                .map(m -> m.getIntValue("index") + " " + m.getString("level") + " " + m.getString("message")).toList();
    }

    @Test
    void refusesMissingProductionInfoAndBadComponentAndCoProductRows() {
        // B0's product P3 has only unaudited info. B1 is created in org 101, where nothing is
        // seeded. B2 repeats P1 as a component and co-product, has a component row with no type,
        // and also makes C1 a co-product. B3 has no creating org.
        JSONObject out = save("""
            {"number":"B0","type":21,"createorg":100,"materialid":5,"entry":[{"entrytype":"A","entrymaterialid":2}]},
            {"number":"B1","type":21,"createorg":101,"materialid":1},
            {"number":"B2","type":21,"createorg":100,"materialid":1,
              "entry":[{"entrytype":"A","entrymaterialid":1},{"entrymaterialid":3},{"entrytype":"A","entrymaterialid":2}],
              "copentry":[{"copentrymaterialid":1},{"copentrymaterialid":2},{"copentrymaterialid":3}]},
            {"number":"B3","type":21,"materialid":1,"entry":[{"entrytype":"A","entrymaterialid":2}]}
            """);

        // C2 appears both as an untyped component and as a co-product, and no message names it.
        // B3's messages leave out the org name because it has none.
        assertEquals(List.of("0 error 物料P3：在BOM创建组织Org1下不存在可用且已审核的物料生产信息。",
                "1 error 物料P1：在BOM创建组织Org2下不存在可用且已审核的物料生产信息。",
                "2 error 产品编码“P1”不能和组件编码相同，请修改。",
                "2 error 组件第2行:组件类型为空，请录入组件类型。",
                "2 error 产品编码“P1”不能和联副产品编码相同，请修改。",
                "2 error 组件编码“P1”不能和联副产品编码相同，请修改。",
                "2 error 组件编码“C1”不能和联副产品编码相同，请修改。",
                "3 error 物料P1：在BOM创建组织下不存在可用且已审核的物料生产信息。",
                "3 error 组件第1行物料C1：物料在BOM创建组织下不存在可用且已审核的物料生产信息。"), messages(out));
        // All four bills have errors, so none is stored.
        assertEquals(0, Cases.show(out, "pdm_mftbom").size());
    }

    @Test
    void aRepeatedComponentWarnsUnderCheckBAndIsRefusedUnderCheckC() {
        // W repeats C1 at rows 1 and 3 under type 20; E repeats it at rows 1 and 2 under type 21.
        JSONObject out = save("""
            {"number":"W","type":20,"createorg":100,"materialid":1,
              "entry":[{"entrytype":"A","entrymaterialid":2},{"entrytype":"A","entrymaterialid":3},{"entrytype":"A","entrymaterialid":2}]},
            {"number":"E","type":21,"createorg":100,"materialid":1,
              "entry":[{"entrytype":"A","entrymaterialid":2},{"entrytype":"A","entrymaterialid":2}]}
            """);

        // The report lands on the second occurrence. Under check B it is a warning and W is still
        // saved; under check C it is an error and E is refused.
        assertEquals(List.of("0 warning 组件第3行：校验维度“entrymaterialid”的值“C1”与其他组件重复。",
                "1 error 组件第2行：校验维度“entrymaterialid”的值“C1”与其他组件重复，请修改。"), messages(out));
        JSONArray boms = Cases.show(out, "pdm_mftbom");
        assertEquals(1, boms.size());
        assertEquals("W", boms.getJSONObject(0).getString("number"));
    }
}
