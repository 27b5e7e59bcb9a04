/*
 * Submits two programs whose process entries name parent process numbers. The program that names a
 * parent number no entry carries must be refused with a message, while the other passes.
 */
package kd.mmc.fmm.opplugin.program;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProgramSubmitValidatorTest {

    @Test
    void submitRefusesAParentProcessNumberThatNamesNoProcess() {
        JSONObject out = Cases.run("""
                { "data": { "fmm_program": [
                    { "id": 1, "status": "A", "entryentity": [ { "processno": "10" }, { "processno": "20", "parentprocessno": "30" } ] },
                    { "id": 2, "status": "A", "entryentity": [ { "processno": "10" }, { "processno": "20", "parentprocessno": "10" } ] } ] },
                  "entity": "fmm_program", "operation": "submit",
                  "plugins": [ "kd.mmc.fmm.opplugin.program.ProgramSubmitValidator" ],
                  "ids": [ 1, 2 ], "show": [ "fmm_program" ] }
                """);
        // In program 1, row 2 names parent "30", and no entry has that number, so the message
        // gives the 1-based row 2. In program 2, the parent "10" exists.
        assertEquals(List.of("工序第2行的父工序号“30”不存在，请修改。"), Cases.messages(out));
        JSONArray programs = Cases.show(out, "fmm_program");
        // The refused program keeps status A, and only program 2 moves to B.
        assertEquals("A", programs.getJSONObject(0).getString("status"));
        assertEquals("B", programs.getJSONObject(1).getString("status"));
    }
}
