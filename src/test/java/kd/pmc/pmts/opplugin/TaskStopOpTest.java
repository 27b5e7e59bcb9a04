/*
 * Runs TaskStopOp's stop operation on a running task (execute status 2) that already has one stop
 * row, and on a task at status 5. stopCase places the operation variables into the case. With both
 * the stoptime and stopreason variables, the running task moves to status 3, gets an actual end of
 * now and a second stop row. With only stopreason, nothing changes.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class TaskStopOpTest {

    private static String stopCase(String variables) {
        return """
                { "data": { "pmts_task": [
                    { "id": 10, "name": "Run", "executestatus": "2",
                      "stoptask_entry": [ { "stoptime": "2026-02-01 08:00:00", "stopreason": "snow" } ] },
                    { "id": 12, "name": "Released", "executestatus": "5" } ] },
                  "entity": "pmts_task", "operation": "stop", "plugins": [ "kd.pmc.pmts.opplugin.TaskStopOp" ],
                  "ids": [ 10, 12 ], "variables": %s, "show": [ "pmts_task" ] }""".formatted(variables);
    }

    @Test
    void stopsTheRunningTaskWithASecondStopRow() throws Exception {
        // Truncated to whole seconds, because actualenddate is stored to the second.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // The stoptime variable's value is itself a JSON string literal, hence the escaped inner
        // quotes. The test expects the plain date to come out of it in the new row.
        JSONObject out = Cases.run(stopCase("{ \"stoptime\": \"\\\"2026-03-02 09:30:00\\\"\", \"stopreason\": \"rain\" }"));
        long after = System.currentTimeMillis();

        // Task 12, at index 1, is not in progress, so it is refused and keeps status 5.
        assertEquals(List.of("执行状态不为进行中，无法停工。"), Cases.messages(out));
        assertEquals(1, out.getJSONArray("messages").getJSONObject(0).getIntValue("index"));
        JSONObject stopped = Cases.show(out, "pmts_task").getJSONObject(0);
        assertEquals("3", stopped.getString("executestatus"));
        long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stopped.getString("actualenddate")).getTime();
        assertTrue(end >= before && end <= after);
        JSONArray rows = stopped.getJSONArray("stoptask_entry");
        // The new row is added after the stored 2026-02-01 row; it does not replace it.
        assertEquals(2, rows.size());
        assertEquals("2026-03-02 09:30:00", rows.getJSONObject(1).getString("stoptime"));
        assertEquals("rain", rows.getJSONObject(1).getString("stopreason"));
        assertEquals("5", Cases.show(out, "pmts_task").getJSONObject(1).getString("executestatus"));
    }

    @Test
    void withoutBothVariablesNothingChanges() {
        // With stoptime absent, the status, the actual end and the stop rows all stay as stored.
        JSONObject out = Cases.run(stopCase("{ \"stopreason\": \"rain\" }"));
        JSONObject task = Cases.show(out, "pmts_task").getJSONObject(0);
        assertEquals("2", task.getString("executestatus"));
        assertNull(task.getString("actualenddate"));
        assertEquals(1, task.getJSONArray("stoptask_entry").size());
    }
}
