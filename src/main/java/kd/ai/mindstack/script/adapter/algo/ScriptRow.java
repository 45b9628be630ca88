/*
 * Gives scripts typed read access to one BOS Row, holding the row and the ScriptRowMeta it was
 * read with. Index getters pass straight through, so their exceptions reach the script. Name
 * getters catch any exception and return a default instead: null for objects, 0 or false for
 * primitives, and true for isNull. Primitive getters also turn a null value into 0, 0L, 0.0 or
 * false, so a script cannot tell a stored zero from a missing value without isNull.
 */
package kd.ai.mindstack.script.adapter.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.Row;

/**
 * ScriptRow - Exported Row class for script access.
 */
public final class ScriptRow {
    
    private final Row delegate;
    private final ScriptRowMeta meta;
    
    /**
     * Package-private; rows are made only by ScriptDataSet's first, toList and forEach.
     */
    ScriptRow(Row delegate, ScriptRowMeta meta) {
        this.delegate = delegate;
        this.meta = meta;
    }
    
    @ScriptMethodExport
    public ScriptRowMeta getMeta() {
        return meta;
    }
    
    @ScriptMethodExport
    public int getFieldCount() {
        return delegate.size();
    }
    
    @ScriptMethodExport
    public Object get(int index) {
        return delegate.get(index);
    }
    
    @ScriptMethodExport
    public Object get(String fieldName) {
        // An unknown field name or a failed conversion both give null, not an error.
        try {
            return delegate.get(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
    
    @ScriptMethodExport
    public String getString(int index) {
        return delegate.getString(index);
    }
    
    @ScriptMethodExport
    public String getString(String fieldName) {
        try {
            return delegate.getString(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
    
    @ScriptMethodExport
    public int getInt(int index) {
        Integer value = delegate.getInteger(index);
        // No try block, so a bad index throws. A null value becomes 0.
        return value == null ? 0 : value.intValue();
    }
    
    @ScriptMethodExport
    public int getInt(String fieldName) {
        try {
            Integer value = delegate.getInteger(fieldName);
            return value == null ? 0 : value.intValue();
        } catch (Exception e) {
            // Any failure, such as a missing field, gives 0, which looks the same as a real zero.
            return 0;
        }
    }
    
    @ScriptMethodExport
    public long getLong(int index) {
        Long value = delegate.getLong(index);
        return value == null ? 0L : value.longValue();
    }
    
    @ScriptMethodExport
    public long getLong(String fieldName) {
        try {
            Long value = delegate.getLong(fieldName);
            return value == null ? 0L : value.longValue();
        } catch (Exception e) {
            return 0L;
        }
    }
    
    @ScriptMethodExport
    public double getDouble(int index) {
        Double value = delegate.getDouble(index);
        return value == null ? 0.0 : value.doubleValue();
    }
    
    @ScriptMethodExport
    public double getDouble(String fieldName) {
        try {
            Double value = delegate.getDouble(fieldName);
            return value == null ? 0.0 : value.doubleValue();
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    @ScriptMethodExport
    public BigDecimal getBigDecimal(int index) {
        return delegate.getBigDecimal(index);
    }
    
    @ScriptMethodExport
    public BigDecimal getBigDecimal(String fieldName) {
        try {
            return delegate.getBigDecimal(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
    
    @ScriptMethodExport
    public boolean getBoolean(int index) {
        Boolean value = delegate.getBoolean(index);
        // A null value is reported as false.
        return value == null ? false : value.booleanValue();
    }
    
    @ScriptMethodExport
    public boolean getBoolean(String fieldName) {
        try {
            Boolean value = delegate.getBoolean(fieldName);
            return value == null ? false : value.booleanValue();
        } catch (Exception e) {
            return false;
        }
    }
    
    @ScriptMethodExport
    public Date getDate(int index) {
        return delegate.getDate(index);
    }
    
    @ScriptMethodExport
    public Date getDate(String fieldName) {
        try {
            return delegate.getDate(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
    
    @ScriptMethodExport
    public Timestamp getTimestamp(int index) {
        return delegate.getTimestamp(index);
    }
    
    @ScriptMethodExport
    public Timestamp getTimestamp(String fieldName) {
        try {
            return delegate.getTimestamp(fieldName);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Checks the raw value, so it also works for fields whose typed getter would fail.
     */
    @ScriptMethodExport
    public boolean isNull(int index) {
        return delegate.get(index) == null;
    }
    
    @ScriptMethodExport
    public boolean isNull(String fieldName) {
        try {
            return delegate.get(fieldName) == null;
        } catch (Exception e) {
            // A name that cannot be read counts as null, so isNull("nosuch") is true.
            return true;
        }
    }
    
    // ========== Internal ==========
    
    Row unwrap() {
        return delegate;
    }
    
    @Override
    public String toString() {
        // Builds text like "Row(id=1, name=x)".
        StringBuilder sb = new StringBuilder("Row(");
        for (int i = 0; i < delegate.size(); i++) {
            if (i > 0) sb.append(", ");
            // Falls back to "?" when the row has more values than the meta has fields. For
            // example, a 3-value row with 2-field meta prints its third entry as "?=value".
            String fieldName = i < meta.getFieldCount() ? meta.getField(i).getName() : "?";
            sb.append(fieldName).append("=").append(delegate.get(i));
        }
        sb.append(")");
        return sb.toString();
    }
}
