/*
 * Stand-in for the platform (kd.bos): an in-memory result set. It is read once, as a cursor
 * (hasNext/next) or by iteration; copy() gives a fresh one over the same rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Row> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all);
    }

    public DataSet select(String[] fields) {
        RowMeta selected = new RowMeta(fields);
        List<Row> list = new ArrayList<>(rows.size());
        for (Row row : rows) {
            list.add(new Row(selected, values(row, fields)));
        }
        return new DataSet(selected, list);
    }

    public DataSet distinct() {
        Map<List<Object>, Row> unique = new LinkedHashMap<>();
        for (Row row : rows) {
            unique.putIfAbsent(Arrays.asList(values(row, meta.getFieldNames())), row);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    /** One DataSet per distinct value of the fields, in the order the values first occur. */
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            groups.computeIfAbsent(Arrays.asList(values(row, fields)), k -> new ArrayList<>()).add(row);
        }
        return groups.values().stream().map(group -> new DataSet(meta, group)).toArray(DataSet[]::new);
    }

    /** Each element is "field" or "field asc|desc"; nulls come first. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DataSet orderBy(String[] orders) {
        Comparator<Row> comparator = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            Comparator<Row> one = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return new DataSet(meta, sorted);
    }

    private static Object[] values(Row row, String[] fields) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i]);
        }
        return values;
    }
}
