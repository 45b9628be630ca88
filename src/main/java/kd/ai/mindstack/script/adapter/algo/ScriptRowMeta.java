/*
 * Pairs a BOS RowMeta with a list of ScriptField wrappers kept in the same order, so index i means
 * the same field in both. Scripts can build one from ScriptFields, which creates a new RowMeta.
 * ScriptDataSet builds one from an existing RowMeta, which wraps each native field.
 */
package kd.ai.mindstack.script.adapter.algo;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * ScriptRowMeta - Exported RowMeta class for script access.
 */
public final class ScriptRowMeta {
    
    private final RowMeta delegate;
    private final List<ScriptField> scriptFields;
    
    public ScriptRowMeta(ScriptField... fields) {
        // The list holds the caller's wrappers, and the native array holds their unwrapped Fields
        // at the same positions.
        this.scriptFields = new ArrayList<>(8);
        Field[] nativeFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            scriptFields.add(fields[i]);
            nativeFields[i] = fields[i].unwrap();
        }
        this.delegate = new RowMeta(nativeFields);
    }
    
    public ScriptRowMeta(List<ScriptField> fields) {
        // Copies the list, so later changes to the caller's list do not reach this meta.
        this.scriptFields = new ArrayList<>(fields);
        Field[] nativeFields = new Field[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            nativeFields[i] = fields.get(i).unwrap();
        }
        this.delegate = new RowMeta(nativeFields);
    }
    
    ScriptRowMeta(RowMeta rowMeta) {
        this.delegate = rowMeta;
        this.scriptFields = new ArrayList<>(8);
        // One ScriptField is made per native field, in getFields order, to keep the index match.
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            scriptFields.add(new ScriptField(field));
        }
    }
    
    @ScriptMethodExport
    public int getFieldCount() {
        return delegate.getFieldCount();
    }
    
    @ScriptMethodExport
    public ScriptField getField(int index) {
        // Reads the wrapper list directly, so an index out of range throws rather than returning
        // null.
        return scriptFields.get(index);
    }
    
    @ScriptMethodExport
    public ScriptField getField(String name) {
        // Looks the name up in the BOS meta, then uses that index in the parallel list. A result
        // below 0 (not found) returns null instead of throwing.
        int index = delegate.getFieldIndex(name, false);
        if (index < 0) {
            return null;
        }
        return scriptFields.get(index);
    }
    
    @ScriptMethodExport
    public List<ScriptField> getFields() {
        // Returns a copy, so a script editing the list cannot change this meta.
        return new ArrayList<>(scriptFields);
    }
    
    @ScriptMethodExport
    public String[] getFieldNames() {
        return delegate.getFieldNames();
    }
    
    @ScriptMethodExport
    public int indexOf(String fieldName) {
        // Returns the delegate's raw index for the name. Unlike getField(name), a missing name is
        // not turned into null.
        return delegate.getFieldIndex(fieldName, false);
    }
    
    RowMeta unwrap() {
        return delegate;
    }
    
    @Override
    public String toString() {
        return delegate.toString();
    }
}
