/*
 * Runs TaskStartOp's start operation twice. The first run uses the examples/task-start.json case,
 * where one task starts and the other is refused. The second run starts a task at execute status 5
 * with zero progress. A started task moves to execute status 2 and gets an actual start stamped
 * with the current time.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.CaseRunner;
import kd.bos.launcher.Cases;

class TaskStartOpTest {

    @Test
    void exampleStartsTheReleasedTaskAndRefusesTheOther() throws Exception {
        // Truncated to whole seconds, because actualstartdate is stored to the second. Without
        // this, a start in the same second could parse below the raw millisecond time.
        long before = System.currentTimeMillis() / 1000 * 1000;
        JSONObject out = CaseRunner.run(Paths.get("examples/task-start.json"));
        long after = System.currentTimeMillis();

        JSONArray messages = out.getJSONArray("messages");
        assertEquals(1, messages.size());
        assertEquals(1, messages.getJSONObject(0).getIntValue("index"));
        // Index 1 ties the refusal to the example's second task.
        assertEquals("执行状态不为已下达，无法开始。", messages.getJSONObject(0).getString("message"));

        JSONArray tasks = out.getJSONObject("show").getJSONArray("pmts_task");
        JSONObject started = tasks.getJSONObject(0);
        assertEquals("2", started.getString("executestatus"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start = format.parse(started.getString("actualstartdate")).getTime();
        assertTrue(start >= before && start <= after);
        // In the example, actualdate falls exactly four days after the actual start, to the
        // millisecond.
        assertEquals(start + 4L * 24 * 3600 * 1000, format.parse(started.getString("actualdate")).getTime());

        JSONObject refused = tasks.getJSONObject(1);
        // The refused task keeps execute status 1 and gets no actual start.
        assertEquals("1", refused.getString("executestatus"));
        assertNull(refused.getString("actualstartdate"));
    }

    @Test
    void zeroProgressKeepsItsActualDate() {
        JSONObject out = Cases.run("""
                { "data": { "pmts_task": [ { "id": 11, "name": "Zero", "executestatus": "5", "plantime": 10,
                                             "finishpercent": 0, "actualdate": "2026-01-05" } ] },
                  "entity": "pmts_task", "operation": "start", "plugins": [ "kd.pmc.pmts.opplugin.TaskStartOp" ],
                  "ids": [ 11 ], "show": [ "pmts_task" ] }""");
        JSONObject task = Cases.show(out, "pmts_task").getJSONObject(0);
        // Status 5 is started too. With finishpercent 0, the stored actualdate 2026-01-05 is kept
        // rather than set from the start as in the example.
        assertEquals("2", task.getString("executestatus"));
        assertEquals("2026-01-05 00:00:00", task.getString("actualdate"));
    }
}
