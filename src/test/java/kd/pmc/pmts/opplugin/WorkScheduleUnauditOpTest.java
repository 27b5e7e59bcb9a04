/*
 * Unaudits four audited tasks with WorkScheduleUnauditOp. Task 10 has both a demand list and a
 * production list, 11 only a demand list, 12 only a production list, and 13 none. The lists reach
 * their task through their task field.
 */
package kd.pmc.pmts.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class WorkScheduleUnauditOpTest {

    @Test
    void tasksWithDemandOrProductionListsStayAudited() {
        JSONObject out = Cases.run("""
                { "data": { "pmts_task": [ { "id": 10, "name": "Both", "status": "C" }, { "id": 11, "name": "Demand", "status": "C" },
                                           { "id": 12, "name": "Prod", "status": "C" }, { "id": 13, "name": "Free", "status": "C" } ],
                    "pmts_demand_list": [ { "id": 1, "task": 10 }, { "id": 2, "task": 11 } ],
                    "pmts_production_list": [ { "id": 1, "task": 10 }, { "id": 2, "task": 12 } ] },
                  "entity": "pmts_task", "operation": "unaudit", "plugins": [ "kd.pmc.pmts.opplugin.WorkScheduleUnauditOp" ],
                  "ids": [ 10, 11, 12, 13 ], "show": [ "pmts_task" ] }""");

        // A task with both lists gets both messages, the demand one first, and each message begins
        // with the task name.
        assertEquals(List.of("Both生成项目需求清单，无法反审核。", "Both已生成项目生产清单，无法反审核。",
                "Demand生成项目需求清单，无法反审核。", "Prod已生成项目生产清单，无法反审核。"), Cases.messages(out));
        // Refused tasks keep status C, and only task 13 returns to A.
        assertEquals(List.of("C", "C", "C", "A"),
                Cases.show(out, "pmts_task").stream().map(t -> ((JSONObject) t).getString("status")).toList());
    }
}
