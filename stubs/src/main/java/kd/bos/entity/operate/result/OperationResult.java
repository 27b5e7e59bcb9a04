/*
 * Stand-in for the platform (kd.bos): the outcome of an operation: the validators' messages
 * (record index, error or warning, text).
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private final List<Map<String, Object>> messages = new ArrayList<>();

    public void addMessage(int index, String level, String message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("index", index);
        entry.put("level", level);
        entry.put("message", message);
        messages.add(entry);
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    public void setShowMessage(boolean showMessage) {
    }

    public void setSponsor(String sponsor) {
    }
}
