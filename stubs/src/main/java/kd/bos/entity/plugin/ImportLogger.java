/*
 * Stand-in for the platform (kd.bos): the log of one imported file: row and message.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();

    public ImportLogger log(int row, String message) {
        lines.add(row + ": " + message);
        return this;
    }

    public ImportLogger log(int row, Throwable error) {
        return log(row, String.valueOf(error));
    }

    public List<String> getLines() {
        return lines;
    }
}
