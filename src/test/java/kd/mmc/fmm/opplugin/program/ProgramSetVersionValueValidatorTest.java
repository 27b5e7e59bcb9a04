/*
 * Checks that submit, through ProgramSetVersionValueValidator, gives a program a new version
 * record when its creating org has the isprogramversion parameter set to true or its material's
 * master enables material versioning. Programs that already have a version, or that meet neither
 * condition, get none. One case seeds orgs, materials, the parameter, an existing version and five
 * programs, submits all five, and reads both tables back. The helpers find a program's version row
 * through the id held in its version field.
 */
package kd.mmc.fmm.opplugin.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Cases;

class ProgramSetVersionValueValidatorTest {

    @Test
    void submitGivesAVersionWhereTheOrgOrTheMaterialTurnsVersioningOn() {
        // org 1 turns versioning on; material 6's master 7 does; material 8 under org 2 has neither
        JSONObject out = Cases.run("""
                { "data": {
                    "bos_org": [ { "id": 1 }, { "id": 2 } ],
                    "bd_material": [ { "id": 5 }, { "id": 6, "masterid": 7 }, { "id": 7, "isenablematerialversion": true }, { "id": 8 } ],
                    "mpdm_paramset": [ { "id": 9, "key": "isprogramversion", "value": "true", "org": 1 } ],
                    "fmm_programversion": [ { "id": 40, "number": "V7", "material": 8, "createorg": 1 } ],
                    "fmm_program": [
                      { "id": 11, "status": "A", "material": 5, "createorg": 1 },
                      { "id": 12, "status": "A", "material": 5, "createorg": 1 },
                      { "id": 13, "status": "A", "material": 6, "createorg": 2 },
                      { "id": 14, "status": "A", "material": 8, "createorg": 2 },
                      { "id": 15, "status": "A", "material": 8, "createorg": 1, "version": 40 } ] },
                  "entity": "fmm_program", "operation": "submit",
                  "plugins": [ "kd.mmc.fmm.opplugin.program.ProgramSetVersionValueValidator" ],
                  "ids": [ 11, 12, 13, 14, 15 ], "show": [ "fmm_program", "fmm_programversion" ] }
                """);
        // An empty message list means every program passed submit.
        assertEquals(List.of(), Cases.messages(out));
        JSONArray programs = Cases.show(out, "fmm_program");
        JSONArray versions = Cases.show(out, "fmm_programversion");
        // Version 40 was seeded, and programs 11, 12 (org 1) and 13 (master 7 enables versioning)
        // each add one. Program 14 meets neither condition, and 15 already had a version.
        assertEquals(4, versions.size());
        // Numbers count per material: 11 and 12 share material 5, so they get V1 and V2. Material
        // 6 of program 13 starts again at V1. The seeded V7 is on material 8 and does not affect
        // these numbers.
        assertEquals(List.of("V1", "V2", "V1"), List.of(number(versions, programs.getJSONObject(0)),
                number(versions, programs.getJSONObject(1)), number(versions, programs.getJSONObject(2))));
        // The version records the program's own material 6, not its master 7.
        assertEquals(List.of(5L, 5L, 6L), List.of(material(versions, programs.getJSONObject(0)),
                material(versions, programs.getJSONObject(1)), material(versions, programs.getJSONObject(2))));
        assertNull(programs.getJSONObject(3).get("version"));
        // Program 15 still points at its seeded version 40.
        assertEquals(40L, programs.getJSONObject(4).getLongValue("version"));
        // Submit moves the status from A to B.
        assertEquals("B", programs.getJSONObject(0).getString("status"));
    }

    private static JSONObject version(JSONArray versions, JSONObject program) {
        // orElseThrow fails the test when no version row matches. A program with no version field
        // gives null, which no id equals.
        return versions.stream().map(v -> (JSONObject) v).filter(v -> v.getLong("id").equals(program.getLong("version"))).findFirst().orElseThrow();
    }

    private static String number(JSONArray versions, JSONObject program) {
        return version(versions, program).getString("number");
    }

    private static long material(JSONArray versions, JSONObject program) {
        return version(versions, program).getLongValue("material");
    }
}
