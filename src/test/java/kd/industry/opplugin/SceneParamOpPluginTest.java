/*
 * Runs SceneParamOpPlugin on parameters 1 and 2, once with delete and once with save. It checks
 * that delete also removes the scene groups whose sceneparamid points at those parameters, while
 * save leaves them.
 */
package kd.industry.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class SceneParamOpPluginTest {

    /**
     * Both tests share this data, and only the operation name is filled in.
     */
    private static JSONObject run(String operation) {
        return Cases.run("""
            { "data": { "fmm_sceneparam": [ { "id": 1 }, { "id": 2 }, { "id": 3 } ],
                        "fmm_scenegroup": [ { "id": 11, "sceneparamid": 1 }, { "id": 12, "sceneparamid": 2 },
                                            { "id": 13, "sceneparamid": 3 }, { "id": 14, "sceneparamid": 1 } ] },
              "entity": "fmm_sceneparam", "operation": "%s",
              "plugins": [ "kd.industry.opplugin.SceneParamOpPlugin" ],
              "ids": [ 1, 2 ],
              "show": [ "fmm_sceneparam", "fmm_scenegroup" ] }
            """.formatted(operation));
    }

    /**
     * Ids come back as Long values, so the expected lists hold values such as 3L.
     */
    private static List<Object> ids(JSONArray records) {
        return records.stream().map(r -> ((JSONObject) r).get("id")).toList();
    }

    @Test
    void deleteRemovesTheParametersAndTheirGroups() {
        JSONObject out = run("delete");
        assertEquals(List.of(3L), ids(Cases.show(out, "fmm_sceneparam")));
        // Groups 11 and 14 (parameter 1) and 12 (parameter 2) are removed, while 13 points at
        // parameter 3 and stays.
        assertEquals(List.of(13L), ids(Cases.show(out, "fmm_scenegroup")));
    }

    @Test
    void otherOperationsLeaveTheGroups() {
        JSONObject out = run("save");
        assertEquals(List.of(11L, 12L, 13L, 14L), ids(Cases.show(out, "fmm_scenegroup")));
    }
}
