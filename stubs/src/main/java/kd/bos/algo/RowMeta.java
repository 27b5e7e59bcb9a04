/*
 * Stand-in for the platform (kd.bos): the field names of a DataSet's rows, in order.
 */
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    int indexOf(String field) {
        List<String> names = Arrays.asList(fieldNames);
        int index = names.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + names);
        }
        return index;
    }
}
