/*
 * Submits two manufacturing BOMs through the submit validator and compares the full list of
 * messages in order. The component rows of B1 each break one rule; rows 4 and 6 together show how
 * work-centre quantities are summed. The version rule check is applied to both component rows and
 * the BOM header.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class MFTBOMSubmitValidatorTest {

    @Test
    void reportsEachBadComponentRowAndAVersionOfAnotherRule() {
        // The BOM type 20 uses version rule 50 (R1); version 60 uses rule 51 (R2) and version 61
        // uses rule 50. W1 holds only location 70.
        JSONObject out = Cases.run("""
            {"data":{
                "bd_material":[{"id":1,"number":"P1"},{"id":2,"number":"C1"}],
                "bd_materialmftinfo":[{"id":11,"masterid":1},{"id":12,"masterid":2}],
                "bd_versionrule":[{"id":50,"number":"R1"},{"id":51,"number":"R2"}],
                "bd_bomversion_new":[{"id":60,"versionrule":51},{"id":61,"versionrule":50}],
                "bd_location":[{"id":70,"name":"L1"},{"id":71,"name":"L2"}],
                "bd_warehouse":[{"id":80,"name":"W1","isopenlocation":true,"entryentity":[{"location":70}]}],
                "mpdm_workcentre":[{"id":40,"number":"WC1"},{"id":41,"number":"WC2"}],
                "pdm_bomtype":[{"id":20,"number":"T","purpose":"A","checkrepeat":"A","versionrule":50}]},
              "entity":"pdm_mftbom","operation":"submit",
              "plugins":["kd.mmc.fmm.opplugin.mftbom.MFTBOMSubmitValidator"],
              "bills":[
                {"number":"B1","type":20,"material":11,"materialid":1,
                  "entry":[{"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":0},
                    {"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":1,"entrymaterialattr":"3","entryqtytype":"C"},
                    {"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":1,"entrywarehouse":80,"entrylocation":71},
                    {"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":1,"entrywarehouse":80,"entrylocation":70,"entryqty":5,
                      "workstationentry":[{"workcenter":40,"workentryqty":3},{"workcenter":40,"workentryqty":3}]},
                    {"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":1,"entryversion":60,
                      "qtyentry":[{"qtyentrybatchstartqty":0,"qtyentrybatchendqty":10},{"qtyentrybatchstartqty":10,"qtyentrybatchendqty":20},
                    {"qtyentrybatchstartqty":15,"qtyentrybatchendqty":30}]},
                    {"entrymaterial":12,"entrymaterialid":2,"entryqtynumerator":1,"entryversion":61,"entryqty":5,
                      "workstationentry":[{"workcenter":40,"workentryqty":3},{"workcenter":41,"workentryqty":3}]}]},
                {"number":"B2","type":20,"material":11,"materialid":1,"version":60}]}
            """);

        // By row: row 1 has numerator 0; row 2 is virtual (attr 3) with ladder quantity type C;
        // row 3 asks for L2 in W1; row 4 gives work centre 40 quantities 3+3=6 against a component
        // quantity of 5; row 5 has a 15..30 band inside 10..20 and version 60 of rule R2. Row 6
        // spreads 3 and 3 over two centres, each at most 5, and uses version 61, so it passes.
        assertEquals(List.of("第1行组件分录，用量分子必须大于0。",
                "组件分录第2行，“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。",
                "组件分录第3行。默认发料仓库“W1”，不存在仓位“L2”。",
                "组件分录第4行，工作中心[WC1]数量总和大于组件数量，请重新配置。",
                "组件分录第5行，对应阶梯用量出现重叠，请重新配置。",
                "提交失败：BOM“B1”的第“5”行组件分录的版本号对应的版本规则“R2”与BOM类型的版本规则“R1”不一致，请修改。",
                "提交失败：BOM“B2”的版本号对应的版本规则“R2”与BOM类型的版本规则“R1”不一致，请修改。"), Cases.messages(out));
        // The seventh message, the header version of B2, belongs to bill index 1.
        assertEquals(1, out.getJSONArray("messages").getJSONObject(6).getIntValue("index"));
    }
}
