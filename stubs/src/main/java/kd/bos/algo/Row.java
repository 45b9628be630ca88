/*
 * Stand-in for the platform's Algo row: the values of one result row, read by index or by name;
 * the typed getters convert between compatible kinds and give null for a null value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name, true)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Double getDouble(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString());
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    public Timestamp getTimestamp(int index) {
        Date v = getDate(index);
        return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(v.getTime());
    }

    public String getString(String name) {
        return getString(meta.getFieldIndex(name, true));
    }

    public Integer getInteger(String name) {
        return getInteger(meta.getFieldIndex(name, true));
    }

    public Long getLong(String name) {
        return getLong(meta.getFieldIndex(name, true));
    }

    public Double getDouble(String name) {
        return getDouble(meta.getFieldIndex(name, true));
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(meta.getFieldIndex(name, true));
    }

    public Boolean getBoolean(String name) {
        return getBoolean(meta.getFieldIndex(name, true));
    }

    public Date getDate(String name) {
        return getDate(meta.getFieldIndex(name, true));
    }

    public Timestamp getTimestamp(String name) {
        return getTimestamp(meta.getFieldIndex(name, true));
    }
}
