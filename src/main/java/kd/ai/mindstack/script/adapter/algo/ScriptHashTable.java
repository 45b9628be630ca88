/*
 * Wraps a BOS HashTable keyed on one field so a script can hand it to ScriptDataSet.hashJoin or
 * addHashTable, which unwrap it again.
 */
package kd.ai.mindstack.script.adapter.algo;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.HashTable;

/**
 * ScriptHashTable - Exported HashTable class for script access.
 */
public final class ScriptHashTable {
    
    private final HashTable delegate;
    
    ScriptHashTable(HashTable delegate) {
        this.delegate = delegate;
    }
    
    @ScriptMethodExport
    public static ScriptHashTable fromDataSet(ScriptDataSet dataSet, String keyField) {
        // Same result as ScriptDataSet.toHashTable, exposed as a static call.
        return new ScriptHashTable(dataSet.unwrap().toHashTable(keyField));
    }
    
    HashTable unwrap() {
        return delegate;
    }
}
