/*
 * Exercises WorkScheduleOp on task saves. A task's planned dates follow from its predecessor rows,
 * their relation codes and delays. Each predecessor carries a mirrored successor row that later
 * saves update or remove. Successors move when a date changes and a pageId variable is set, and a
 * successor loop aborts the save. The crossline operation puts both linked projects into plan type
 * B. DATA is a template with two %s slots, for extra fields on A and for extra tasks, filled by
 * String.format. save wraps seed data, one bill, an operation and variables into a case that shows
 * tasks and projects.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class WorkScheduleOpTest {

    /** Project 1; A (10) runs 2026-03-01 to 2026-03-10, its WBS 7 sibling B has orderno 5. */
    private static final String DATA = """
            "pmts_project": [ { "id": 1, "expstartdate": "2026-01-05" } ], "pmts_wbs": [ { "id": 7 }, { "id": 8 } ],
            "pmts_task": [ { "id": 10, "name": "A", "projectnum": 1, "wbs": 7, "orderno": 3, "planstartdate": "2026-03-01",
                             "planenddate": "2026-03-10" %s },
                           { "id": 12, "name": "B", "projectnum": 1, "wbs": 7, "orderno": 5 },
                           { "id": 13, "name": "C", "projectnum": 1, "wbs": 8, "orderno": 9 } %s ]""";

    /** T (20) stored as A's FS successor, delay 1, with A's mirror row. */
    private static final String STORED_T = String.format(DATA,
            ", \"postpositiontaskentry\": [ { \"postpositiontask\": 20, \"taskrelationtwo\": \"FS\", \"postdelayed\": 1 } ]",
            ", { \"id\": 20, \"name\": \"T\", \"projectnum\": 1, \"plantime\": 4, \"planstartdate\": \"2026-03-11\","
                    + " \"planenddate\": \"2026-03-15\", \"prepositiontaskentry\": [ " + pre("FS", 1) + " ] }");

    /**
     * Every predecessor row built here points at task A (10).
     */
    private static String pre(String relation, int delay) {
        return "{ \"prepositiontask\": 10, \"taskrelation\": \"%s\", \"predelayed\": %d }".formatted(relation, delay);
    }

    private static JSONObject save(String data, String bill, String operation, String variables) {
        return Cases.run("""
                { "data": { %s }, "entity": "pmts_task", "operation": "%s",
                  "plugins": [ "kd.pmc.pmts.opplugin.WorkScheduleOp" ], "bills": [ %s ], "variables": { %s },
                  "show": [ "pmts_task", "pmts_project" ] }""".formatted(data, operation, bill, variables));
    }

    /**
     * Picks a task by position in the shown list. Here index 0 is A, and index 3 is the saved
     * task, after A, B and C.
     */
    private static JSONObject task(JSONObject out, int index) {
        return Cases.show(out, "pmts_task").getJSONObject(index);
    }

    /** T as the form hands it back, with these predecessor rows. */
    private static String bill(String preRows) {
        return "{ \"id\": 20, \"name\": \"T\", \"projectnum\": 1, \"plantime\": 4, \"planstartdate\": \"2026-03-11\","
                + " \"planenddate\": \"2026-03-15\", \"prepositiontaskentry\": [ " + preRows + " ] }";
    }

    @Test
    void newTaskFollowsItsPredecessorAndIsMirrored() {
        // A new task with FS and delay 1 on A, which ends 03-10, and two segments of 1 and 3 days.
        JSONObject out = save(String.format(DATA, "", ""), """
                { "name": "New", "projectnum": 1, "wbs": 7, "plantime": 4, "prepositiontaskentry": [ %s ],
                  "subsectionentry": [ { "subplantime": 1 }, { "subplantime": 3 } ] }""".formatted(pre("FS", 1)), "save", "");

        JSONObject created = task(out, 3);
        // The start is A's end 03-10 plus 1 day, giving 03-11. The end is that start plus plan
        // time 4, giving 03-15.
        assertEquals("2026-03-11 00:00:00", created.getString("planstartdate"));
        assertEquals("2026-03-15 00:00:00", created.getString("planenddate"));
        // The second segment starts after the first segment's 1 day: 03-11 + 1 = 03-12.
        assertEquals("2026-03-12 00:00:00", created.getJSONArray("subsectionentry").getJSONObject(1).getString("subplanstartdate"));
        // The order number is one past B's 5, the highest in WBS 7. C's 9 is in WBS 8 and does not
        // count.
        assertEquals(6, created.getIntValue("orderno"));
        // A gains a mirror row for the new task that copies its relation and delay.
        JSONArray mirror = task(out, 0).getJSONArray("postpositiontaskentry");
        assertEquals(1, mirror.size());
        assertEquals(created.getLongValue("id"), mirror.getJSONObject(0).getLongValue("postpositiontask"));
        assertEquals("FS", mirror.getJSONObject(0).getString("taskrelationtwo"));
        assertEquals(1, mirror.getJSONObject(0).getIntValue("postdelayed"));
    }

    @Test
    void laterSavesRemoveOrUpdateTheMirrorRow() {
        // T is saved with no predecessor rows, so A's mirror row goes. T is placed at 03-01, and
        // its end follows from plan time 30: 03-01 + 30 = 03-31.
        JSONObject removed = save(STORED_T, bill("").replace("\"plantime\": 4", "\"plantime\": 30"), "save", "");
        assertEquals(0, task(removed, 0).getJSONArray("postpositiontaskentry").size());
        assertEquals("2026-03-01 00:00:00", task(removed, 3).getString("planstartdate"));
        assertEquals("2026-03-31 00:00:00", task(removed, 3).getString("planenddate"));

        // Changing the relation to SS with delay 2 updates the mirror row in place. T now starts 2
        // days after A's start: 03-01 + 2 = 03-03.
        JSONObject changed = save(STORED_T, bill(pre("SS", 2)), "save", "");
        JSONObject mirror = task(changed, 0).getJSONArray("postpositiontaskentry").getJSONObject(0);
        assertEquals("SS", mirror.getString("taskrelationtwo"));
        assertEquals(2, mirror.getIntValue("postdelayed"));
        assertEquals("2026-03-03 00:00:00", task(changed, 3).getString("planstartdate"));
    }

    @Test
    void relationCodesGiveTheDatesAndTheLatestStartWins() {
        String data = String.format(DATA, "", "");
        // SF with delay 1 puts T's end at A's start plus 1, which is 03-02, so the start is 4 days
        // earlier, 02-26. FS+1 gives 03-11 and SS+1 gives 03-02, and the later start, 03-11, wins.
        String[][] cases = { { pre("SF", 1), "2026-02-26" }, { pre("FS", 1) + ", " + pre("SS", 1), "2026-03-11" } };
        for (String[] relation : cases) {
            JSONObject out = save(data, "{ \"name\": \"N\", \"plantime\": 4, \"prepositiontaskentry\": [ " + relation[0] + " ] }",
                    "save", "");
            // relation[0] is passed as the failure message, so a failing case names its
            // predecessor rows.
            assertEquals(relation[1] + " 00:00:00", task(out, 3).getString("planstartdate"), relation[0]);
        }
    }

    @Test
    void aSuccessorClosingALoopAbortsTheSave() {
        String post = "\"postpositiontaskentry\": [ { \"postpositiontask\": %d } ]";
        // Stored task 20 lists 21 as its successor, and 21 lists 20, so saving 20 closes the loop.
        JSONObject out = save("\"pmts_task\": [ { \"id\": 20, " + post.formatted(21) + " }, { \"id\": 21, \"name\": \"S\", "
                + post.formatted(20) + " } ]", "{ \"id\": 20, \"plantime\": 1, " + post.formatted(21) + " }", "save", "");
        // The loop ends the save with an exception naming task S, not with a validation message.
        assertEquals("任务“S”的前置任务与后置任务形成循环。", out.getString("exception"));
        // The bill's plan time of 1 was not stored, so getIntValue reads the absent field as 0.
        assertEquals(0, task(out, 0).getIntValue("plantime"));
    }

    @Test
    void aChangedDateWithPageIdMovesTheSuccessors() {
        // Task 20 moves to 03-10..03-14 while the variables carry a pageId.
        JSONObject out = save("""
                "pmts_task": [ { "id": 20, "plantime": 4, "planstartdate": "2026-03-01", "planenddate": "2026-03-05",
                                 "postpositiontaskentry": [ { "postpositiontask": 21 } ] },
                               { "id": 21, "plantime": 2, "planstartdate": "2026-03-05", "planenddate": "2026-03-07",
                                 "prepositiontaskentry": [ { "prepositiontask": 20, "taskrelation": "FS" } ],
                                 "postpositiontaskentry": [ { "postpositiontask": 22 } ] },
                               { "id": 22, "plantime": 1, "planstartdate": "2026-03-05", "planenddate": "2026-03-06",
                                 "prepositiontaskentry": [ { "prepositiontask": 21, "taskrelation": "SS" } ] } ]""", """
                { "id": 20, "plantime": 4, "planstartdate": "2026-03-10", "planenddate": "2026-03-14",
                  "postpositiontaskentry": [ { "postpositiontask": 21 } ] }""", "save", "\"pageId\": \"p1\"");
        // Task 21 has FS with no delay, so it starts at 20's new end, 03-14, and plan time 2 gives
        // 03-16.
        assertEquals("2026-03-14 00:00:00", task(out, 1).getString("planstartdate"));
        assertEquals("2026-03-16 00:00:00", task(out, 1).getString("planenddate"));
        // Task 22 has SS on 21, so it follows 21's new start to 03-14, showing the move passing
        // down the chain.
        assertEquals("2026-03-14 00:00:00", task(out, 2).getString("planstartdate"));
    }

    @Test
    void ganttLinkPutsBothProjectsIntoArrangement() {
        // The crossline variables link task_g_10 to task_g_11, which are tasks 10 and 11 in
        // projects 1 and 2.
        JSONObject out = save("""
                "pmts_project": [ { "id": 1, "plantype": "A" }, { "id": 2, "plantype": "A" }, { "id": 3, "plantype": "A" } ],
                "pmts_task": [ { "id": 10, "projectnum": 1 }, { "id": 11, "projectnum": 2 }, { "id": 12, "projectnum": 3 } ]""",
                "{ \"id\": 10, \"projectnum\": 1 }", "crossline",
                "\"crossline\": { \"taskId\": \"task_g_10\", \"taskLinkId\": \"task_g_11\" }");
        // Projects 1 and 2 go from plan type A to B, while project 3, which has no link, stays at
        // A.
        assertEquals(List.of("B", "B", "A"), Cases.show(out, "pmts_project").stream().map(p -> ((JSONObject) p).get("plantype")).toList());
    }
}
