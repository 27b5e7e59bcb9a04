/*
 * Saves two process plan library drawings through ProcessPlanlibSaveOp, and each drawing links
 * cell a to cell b. The node data maps cells to plan nodes, and a linked node's source object must
 * equal the previous node's target object.
 */
package kd.industry.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProcessPlanlibSaveOpTest {

    @Test
    void savesAGoodDrawingAndRefusesABrokenDocumentChain() {
        JSONObject out = Cases.run("""
            { "data": { "bos_entityobject": [ { "id": 100 }, { "id": 200 }, { "id": 300 } ],
                        "fmm_processplannode": [ { "id": 1, "nodetype": "A", "srcobj": 100, "targetobj": 200 },
                                                 { "id": 2, "nodetype": "A", "srcobj": 200, "targetobj": 300 },
                                                 { "id": 3, "nodetype": "A", "srcobj": 100, "targetobj": 300 } ] },
              "entity": "fmm_processplanlib", "operation": "save",
              "plugins": [ "kd.industry.opplugin.ProcessPlanlibSaveOp" ],
              "bills": [
                { "xml_tag": "<root><c id='a'/><c id='b'/><c id='e' edge='1' source='a' target='b'/></root>",
                  "nodedata_tag": "{'a':{'processnode':'1','selectname':'A'},'b':{'processnode':'2','selectname':'B'}}" },
                { "xml_tag": "<root><c id='a'/><c id='b'/><c id='e' edge='1' source='a' target='b'/></root>",
                  "nodedata_tag": "{'a':{'processnode':'1','selectname':'A'},'b':{'processnode':'3','selectname':'B'}}" } ],
              "show": [ "fmm_processplanlib" ] }
            """);

        // The first bill maps b to node 2, whose source 200 equals node 1's target 200. The second
        // bill maps b to node 3, whose source 100 does not, so one message reports it.
        assertEquals(List.of("节点【B】的源单不等于上一节点【A】的当前单"), Cases.messages(out));
        // The index is the bill's zero-based position, so 1 is the second bill.
        assertEquals(1, out.getJSONArray("messages").getJSONObject(0).getIntValue("index"));
        JSONArray saved = Cases.show(out, "fmm_processplanlib");
        assertEquals(1, saved.size());
        // The stored node data is the first bill's, which shows which bill was kept.
        assertEquals("{'a':{'processnode':'1','selectname':'A'},'b':{'processnode':'2','selectname':'B'}}",
                saved.getJSONObject(0).getString("nodedata_tag"));
    }
}
