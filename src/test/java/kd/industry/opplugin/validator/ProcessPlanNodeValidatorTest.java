/*
 * Saves five process plan nodes through ProcessPlanNodeValidator. Type A nodes need both a source
 * and a current document, and computation nodes need a configuration object. Bills that fail are
 * dropped and the rest are stored.
 */
package kd.industry.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProcessPlanNodeValidatorTest {

    @Test
    void nodesWithoutTheirDocumentsOrConfigObjectsAreRefusedAndGoodOnesSaved() {
        JSONObject out = Cases.run("""
            { "data": { "bos_entityobject": [ { "id": 100 } ] },
              "entity": "fmm_processplannode", "operation": "save",
              "plugins": [ "kd.industry.opplugin.validator.ProcessPlanNodeValidator" ],
              "bills": [ { "nodetype": "A" }, { "nodetype": "b" },
                         { "nodetype": "A", "srcobj": 100, "targetobj": 100 },
                         { "nodetype": "B", "configobj": [ { "fbasedataid": 100 } ] },
                         { "nodetype": "C" } ],
              "show": [ "fmm_processplannode" ] }
            """);

        // Bill 0, of type A without srcobj or targetobj, gets two messages. Bill 1, of type "b"
        // without configobj, is reported as a computation node. Type "B" with a configobj and type
        // "C" with nothing both pass.
        assertEquals(List.of("节点类型为【单据转换】，源单不能为空", "节点类型为【单据转换】，当前单不能为空", "节点类型为【运算节点】，配置对象不能为空"),
                Cases.messages(out));
        JSONArray indexes = new JSONArray();
        out.getJSONArray("messages").forEach(m -> indexes.add(((JSONObject) m).getIntValue("index")));
        assertEquals(List.of(0, 0, 1), indexes);
        JSONArray saved = Cases.show(out, "fmm_processplannode");
        assertEquals(3, saved.size());
        // The surviving records keep input order: bills 2, 3 and 4.
        assertEquals(List.of("A", "B", "C"), saved.stream().map(n -> ((JSONObject) n).getString("nodetype")).toList());
    }
}
