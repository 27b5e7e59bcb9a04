/*
 * Stand-in for the platform (kd.bos): builds in-memory DataSets.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        List<Row> list = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            list.add(new Row(rowMeta, values));
        }
        return new DataSet(rowMeta, list);
    }
}
