/*
 * Submits task bills through TaskSaveAndSubmitValidateOp against project stage 50 and checks its
 * two warnings: a task already stored as released, and a task whose planned dates leave the
 * stage's planned span. submitCase wraps the bills into a case around one project, the stage and
 * the stored released task 10. The task helper builds one bill linked to stage 50, with a schedule
 * type and dates.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class TaskSaveAndSubmitValidateOpTest {

    /** Stage 50 runs 2026-03-01 to 2026-03-31; task 10 is stored released. */
    private static String submitCase(String bills) {
        return """
                { "data": { "pmts_project": [ { "id": 1 } ],
                    "pmts_projectstage": [ { "id": 50, "name": "Design", "masterid": 50, "project": 1,
                                             "planstartdate": "2026-03-01", "planenddate": "2026-03-31" } ],
                    "pmts_task": [ { "id": 10, "name": "Released", "releasestatus": "1" } ] },
                  "entity": "pmts_task", "operation": "submit",
                  "plugins": [ "kd.pmc.pmts.opplugin.TaskSaveAndSubmitValidateOp" ],
                  "bills": [ %s ], "show": [ "pmts_task" ] }""".formatted(bills);
    }

    private static String task(int id, String type, String start, String end) {
        return """
                { "id": %d, "name": "T%d", "scheduletype": "%s", "projectnum": 1, "planstartdate": "%s",
                  "planenddate": "%s", "projectstage": [ { "fbasedataid": 50 } ] }""".formatted(id, id, type, start, end);
    }

    @Test
    void warnsReleasedAndOutOfStageTasksAndMarksTheBatchAbnormal() {
        // Bill 10 matches the stored released task. Bill 11 ends 2026-04-05, after the stage ends
        // on 03-31. Bill 12 lies inside the stage.
        JSONObject out = Cases.run(submitCase("{ \"id\": 10, \"name\": \"Released\" }, "
                + task(11, "", "2026-03-20", "2026-04-05") + ", " + task(12, "", "2026-03-02", "2026-03-05")));

        // Only bill 11 produces the date message, and that message shows the stage's dates with
        // times.
        assertEquals(List.of("已发布的任务不能submit。",
                "任务计划时间不在项目阶段“Design”的计划时间（2026-03-01 00:00:00 至 2026-03-31 00:00:00）内。"), Cases.messages(out));
        // Index 1 ties the date warning to the second bill, task 11, since bill 10 is at index 0.
        assertEquals(1, out.getJSONArray("messages").getJSONObject(1).getIntValue("index"));
        // These are warnings, not refusals: one warning marks every task in the batch abnormal,
        // including task 12, yet all of them still reach status B.
        for (Object task : Cases.show(out, "pmts_task")) {
            assertTrue(((JSONObject) task).getBoolean("abnormal"));
            assertEquals("B", ((JSONObject) task).getString("status"));
        }
    }

    @Test
    void insideDatesAndScheduleTypesThreeAndFourAreNotAbnormal() {
        JSONObject out = Cases.run(submitCase(task(12, "", "2026-03-02", "2026-03-05") + ", "
                + task(13, "3", "2026-02-20", "2026-04-25") + ", " + task(14, "4", "2026-04-20", "2026-04-25")));

        assertEquals(List.of(), Cases.messages(out));
        // Four rows are shown: the stored task 10 plus the three bills. Schedule types 3 and 4
        // skip the date check, so tasks 13 and 14 lie outside the stage without a message.
        assertEquals(List.of(false, false, false, false),
                Cases.show(out, "pmts_task").stream().map(t -> ((JSONObject) t).get("abnormal")).toList());
    }
}
