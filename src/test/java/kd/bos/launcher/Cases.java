package kd.bos.launcher;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs a case (design.md's case-file JSON) through the start, as the tests' one way in. */
public final class Cases {

    private Cases() {
    }

    /** Runs the case; import files are found in src/test/resources. */
    public static JSONObject run(String caseJson) {
        // Feature.OrderedField keeps each object's keys in written order, so records reach the
        // runner as listed. The resources path is relative to the working directory.
        return CaseRunner.run(JSON.parseObject(caseJson, Feature.OrderedField), Paths.get("src/test/resources"));
    }

    /** The shown records of an entity. */
    public static JSONArray show(JSONObject out, String entity) {
        // Only entities named in the case's "show" list are present here.
        return out.getJSONObject("show").getJSONArray(entity);
    }

    /** The texts of the messages, in order. */
    public static List<String> messages(JSONObject out) {
        // Only the text is kept; each message's "index" is read from the raw array instead.
        return out.getJSONArray("messages").stream().map(m -> ((JSONObject) m).getString("message")).collect(Collectors.toList());
    }
}
