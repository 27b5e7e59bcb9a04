/*
 * Runs TaskSubsectionOp's subsection operation, which splits a task's planned time into segment
 * rows. The task helper builds a task planned from 2026-03-01 to 2026-03-11 with given segments
 * and extra fields, and segment builds one segment row. A valid split mirrors the task's
 * predecessor links and moves its successors. Overlapping segments, segment times that do not add
 * up to the plan time, a zero plan time and a single segment are each refused with a message.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class TaskSubsectionOpTest {

    private static JSONObject split(String tasks, String ids) {
        return Cases.run("""
                { "data": { "pmts_task": [ %s ] }, "entity": "pmts_task", "operation": "subsection",
                  "plugins": [ "kd.pmc.pmts.opplugin.TaskSubsectionOp" ], "ids": [ %s ], "show": [ "pmts_task" ] }"""
                .formatted(tasks, ids));
    }

    private static String task(int id, int plantime, String segments, String more) {
        return """
                { "id": %d, "name": "T%d", "plantime": %d, "planstartdate": "2026-03-01", "planenddate": "2026-03-11",
                  "subsectionentry": [ %s ] %s }""".formatted(id, id, plantime, segments, more);
    }

    private static String segment(int time, String start, String end) {
        // The segment's end date goes under the key subsubplanenddate.
        return "{ \"subplantime\": %d, \"subplanstartdate\": \"%s\", \"subsubplanenddate\": \"%s\" }".formatted(time, start, end);
    }

    @Test
    void validSplitMovesSuccessorsAndMirrorsPredecessors() {
        // The segments add up as 4 + 6 = 10, the plan time, and do not overlap: the first ends
        // 03-04 23:59:59 and the second starts 03-05.
        String split = task(10, 10, segment(4, "2026-03-01", "2026-03-04 23:59:59") + ", " + segment(6, "2026-03-05", "2026-03-11"),
                ", \"prepositiontaskentry\": [ { \"prepositiontask\": 9, \"taskrelation\": \"FS\" } ],"
                        + " \"postpositiontaskentry\": [ { \"postpositiontask\": 11, \"taskrelationtwo\": \"FS\" } ]");
        JSONObject out = split("""
                { "id": 9, "name": "Pre", "planstartdate": "2026-02-20", "planenddate": "2026-03-01" }, %s,
                { "id": 11, "name": "Post", "plantime": 2, "planstartdate": "2026-03-01", "planenddate": "2026-03-03",
                  "prepositiontaskentry": [ { "prepositiontask": 10, "taskrelation": "FS", "predelayed": 1 } ] }"""
                .formatted(split), "10");

        assertEquals(List.of(), Cases.messages(out));
        JSONArray tasks = Cases.show(out, "pmts_task");
        // Predecessor 9 receives a postposition row pointing back at 10 with the same FS relation,
        // so the link is recorded on both tasks.
        JSONArray mirror = tasks.getJSONObject(0).getJSONArray("postpositiontaskentry");
        assertEquals(1, mirror.size());
        assertEquals(10, mirror.getJSONObject(0).getIntValue("postpositiontask"));
        assertEquals("FS", mirror.getJSONObject(0).getString("taskrelationtwo"));
        // Successor 11 has FS with delay 1. Task 10 ends 03-11, plus 1 day gives a start of 03-12,
        // and plan time 2 gives an end of 03-14.
        assertEquals("2026-03-12 00:00:00", tasks.getJSONObject(2).getString("planstartdate"));
        assertEquals("2026-03-14 00:00:00", tasks.getJSONObject(2).getString("planenddate"));
    }

    @Test
    void refusesInvalidSplits() {
        // Task 20 overlaps (03-06 against 03-05). Task 21 sums to 4 + 5 = 9, not 10. Task 22 has
        // plan time 0 and no segments. Task 23 has a single segment.
        String tasks = String.join(", ",
                task(20, 10, segment(4, "2026-03-01", "2026-03-06") + ", " + segment(6, "2026-03-05", "2026-03-11"), ""),
                task(21, 10, segment(4, "2026-03-01", "2026-03-04") + ", " + segment(5, "2026-03-05", "2026-03-10"), ""),
                task(22, 0, "", ""), task(23, 10, segment(10, "2026-03-01", "2026-03-11"), ""));

        // The overlap is reported once from each row, in row order. Task 21's segments touch but
        // do not overlap, so it gives only the sum message.
        assertEquals(List.of("“分段时间”第1行, 存在重叠的计划时间：第2行。", "“分段时间”第2行, 存在重叠的计划时间：第1行。",
                "“分段计划工期”之和不等于“计划工期”。", "无工期任务无需拆分。"), Cases.messages(split(tasks, "20, 21, 22")));
        // Task 22 gives only the zero-duration message, although it has no segments. Task 23 gives
        // the at-least-two message.
        assertEquals(List.of("无工期任务无需拆分。", "操作失败，至少输入两条分段。"), Cases.messages(split(tasks, "22, 23")));
    }
}
