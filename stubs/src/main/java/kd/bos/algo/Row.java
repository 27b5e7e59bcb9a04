/*
 * Stand-in for the platform (kd.bos): one row of a DataSet.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public Integer getInteger(int index) {
        Object value = values[index];
        return value == null ? null : Integer.valueOf(new BigDecimal(value.toString()).intValue());
    }

    public Integer getInteger(String field) {
        return getInteger(meta.indexOf(field));
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }
}
