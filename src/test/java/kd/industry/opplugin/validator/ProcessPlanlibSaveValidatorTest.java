/*
 * Checks the library save rule by rule: blank node data or drawing, cells missing a node code, a
 * name or an edge end, the source-to-current document chain between linked nodes, and drawing XML
 * that does not parse.
 */
package kd.industry.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

/** The drawing rules of the process plan library save, run through ProcessPlanlibSaveOp. */
class ProcessPlanlibSaveValidatorTest {

    /**
     * Both arguments are JSON fragments spliced into the data object and the bills array, so they
     * must carry their own commas. An empty data string loads no reference records.
     */
    private static JSONObject save(String data, String bills) {
        return Cases.run("{ \"data\": {" + data + "}, \"entity\": \"fmm_processplanlib\", \"operation\": \"save\","
                + " \"plugins\": [ \"kd.industry.opplugin.ProcessPlanlibSaveOp\" ], \"bills\": [" + bills + "],"
                + " \"show\": [ \"fmm_processplanlib\" ] }");
    }

    @Test
    void blankNodeDataOrDrawingIsRefused() {
        JSONObject out = save("", """
            { "xml_tag": "<root/>" }, { "nodedata_tag": "{}" }, { "xml_tag": "<root/>", "nodedata_tag": "{}" }
            """);
        // The first bill lacks node data and gets the no-node message. A drawing that is only an
        // empty root counts as blank, the same as the second bill's missing one.
        assertEquals(List.of("节点为空，请新增至少一个节点。", "画板信息为空，请先保存画板信息。", "画板信息为空，请先保存画板信息。"),
                Cases.messages(out));
        assertTrue(Cases.show(out, "fmm_processplanlib").isEmpty());
    }

    @Test
    void cellsWithoutTargetDataOrNameAreReported() {
        // Cell a has code '0' and name A, and it passes. Cell x has no node data, y has an empty
        // name and z has an empty code. Edge e has no target and is reported under its source's
        // name A, and edge f has no source.
        JSONObject out = save("", """
            { "xml_tag": "<root><c id='a'/><c id='x'/><c id='y'/><c id='z'/><c id='e' edge='1' source='a'/><c id='f' edge='1' target='a'/></root>",
              "nodedata_tag": "{'a':{'processnode':'0','selectname':'A'},'y':{'processnode':'0','selectname':''},'z':{'processnode':'','selectname':'Z'}}" }
            """);
        assertEquals(List.of("流程节点“x”，节点编码为空。", "流程节点“y”，节点名称为空。", "流程节点“z”，节点编码为空。",
                "线节点“e”、源节点“A”，其目标节点为空，请正确连接目标节点。", "线节点“f”，源节点为空。"), Cases.messages(out));
    }

    @Test
    void chainCheckSkipsComputationNodesSameDocumentConversionsAndNodesThatAreGone() {
        // Node a (node 1, 100 to 200) links to b (node 2, type B, a computation node), to c (node
        // 3, 300 to 300) and to d (node 9, not stored). None of these is held to a's target, so no
        // message arises even with the d-to-a edge.
        JSONObject out = save("""
            "bos_entityobject": [ { "id": 100 }, { "id": 200 }, { "id": 300 } ],
            "fmm_processplannode": [ { "id": 1, "nodetype": "A", "srcobj": 100, "targetobj": 200 },
                                     { "id": 2, "nodetype": "B", "srcobj": 300 },
                                     { "id": 3, "nodetype": "A", "srcobj": 300, "targetobj": 300 } ]
            """, """
            { "xml_tag": "<root><c id='a'/><c id='b'/><c id='c'/><c id='d'/><c id='e' edge='1' source='a' target='b'/><c id='f' edge='1' source='a' target='c'/><c id='g' edge='1' source='a' target='d'/><c id='h' edge='1' source='d' target='a'/></root>",
              "nodedata_tag": "{'a':{'processnode':'1','selectname':'A'},'b':{'processnode':'2','selectname':'B'},'c':{'processnode':'3','selectname':'C'},'d':{'processnode':'9','selectname':'D'}}" }
            """);
        assertEquals(List.of(), Cases.messages(out));
        assertEquals(1, Cases.show(out, "fmm_processplanlib").size());
    }

    @Test
    void malformedDrawingAbortsWithTheParserMessage() {
        JSONObject out = save("", """
            { "xml_tag": "<root><c id='a'></root>", "nodedata_tag": "{'a':{'processnode':'0','selectname':'A'}}" }
            """);
        // The assertion's second argument prints the full exception when the parser text is
        // missing.
        assertTrue(out.getString("exception").contains("must be terminated by the matching end-tag"), out.getString("exception"));
        assertTrue(Cases.show(out, "fmm_processplanlib").isEmpty());
    }
}
