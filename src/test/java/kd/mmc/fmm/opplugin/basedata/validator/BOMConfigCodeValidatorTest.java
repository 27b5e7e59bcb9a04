/*
 * Saves manufacturing BOMs through BOMConfigCodeValidator. A BOM type of purpose C, which the
 * message calls order, needs a header configured code. Each of its rows then needs a code when the
 * material is a configured part (configproperties 2) and must not have one for a common part (1).
 * Other purposes skip these row checks, but an empty component is still reported. Saved rows carry
 * their material's configproperties.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class BOMConfigCodeValidatorTest {

    /**
     * Type 1 (ORD) has purpose C, and types 2 and 3 have purposes A and B. Material 31 is a
     * configured part and 32 is a common part.
     */
    private static JSONObject save(String bills) {
        return Cases.run("""
            { "data": { "pdm_bomtype": [ { "id": 1, "number": "ORD", "purpose": "C" }, { "id": 2, "purpose": "A" },
                                         { "id": 3, "purpose": "B" } ],
                        "bd_configuredcode": [ { "id": 7 } ],
                        "bd_material": [ { "id": 31, "number": "CFG", "configproperties": "2" },
                                        { "id": 32, "number": "STD", "configproperties": "1" } ] },
              "entity": "pdm_mftbom", "operation": "save",
              "plugins": [ "kd.mmc.fmm.opplugin.basedata.validator.BOMConfigCodeValidator" ],
              "bills": [ %s ], "show": [ "pdm_mftbom" ] }
            """.formatted(bills));
    }

    /** Per saved BOM: its number and its rows' configproperties. */
    private static List<String> saved(JSONObject out) {
        // Each BOM becomes its number followed by ":" and each row's configproperties. So "B3:2:1"
        // stands for two rows, and a row with no value would give ":null".
        return Cases.show(out, "pdm_mftbom").stream().map(b -> ((JSONObject) b).getString("number") + ((JSONObject) b)
                .getJSONArray("entry").stream().map(e -> ":" + ((JSONObject) e).getString("configproperties")).reduce("", String::concat))
                .toList();
    }

    @Test
    void orderBomNeedsConfiguredCodesAndRowsGetTheirConfigProperty() {
        JSONObject out = save("""
            { "number": "B0" }, { "number": "B1", "type": 1 },
            { "number": "B2", "type": 1, "configuredcode": 7,
              "entry": [ { "entrymaterialid": 31 }, { "entrymaterialid": 32, "entryconfiguredcode": 7 } ] },
            { "number": "B3", "type": 1, "configuredcode": 7,
              "entry": [ { "entrymaterialid": 31, "entryconfiguredcode": 7 }, { "entrymaterialid": 32 } ] }
            """);

        // B0 has no type, and B1 has an order type without a code. B2 has its codes on the wrong
        // rows and gets both row messages at index 2. Only B3 passes.
        assertEquals(List.of("请填写BOM类型。", "BOM类型“ORD”用途为“订单”，请填写“配置号”。",
                "组件分录第“1”行，组件编码“CFG”对应物料为配置件，请填写“配置号”。",
                "组件分录第“2”行,组件编码“STD”对应物料为通用件，不能填写“配置号”。"), Cases.messages(out));
        JSONArray indexes = new JSONArray();
        out.getJSONArray("messages").forEach(m -> indexes.add(((JSONObject) m).getIntValue("index")));
        assertEquals(List.of(0, 1, 2, 2), indexes);
        assertEquals(List.of("B3:2:1"), saved(out));
    }

    @Test
    void otherPurposesSkipRowErrorsAndAnEmptyComponentIsReported() {
        JSONObject out = save("""
            { "number": "A", "type": 2, "entry": [ { "entrymaterialid": 31 }, { "entrymaterialid": 32, "entryconfiguredcode": 7 } ] },
            { "number": "B", "type": 3, "entry": [ { "entrymaterialid": 31 } ] },
            { "number": "E", "type": 2, "entry": [ { "entrymaterialid": 31 }, { }, { "entrymaterialid": 32 } ] }
            """);

        assertEquals(List.of("组件分录第2行,组件编码为空，请填写组件编码。"), Cases.messages(out));
        // A, with purpose A, passes despite its mixed codes. B's row under purpose B is stored
        // with an empty configproperties, which gives "B:". E, with an empty middle row, is
        // refused.
        assertEquals(List.of("A:2:1", "B:"), saved(out));
    }
}
