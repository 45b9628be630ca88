/*
 * Wraps a BOS HashJoinDataSet started by ScriptDataSet.hashJoin. Each addHashTable or
 * selectLeftFields call passes to the delegate and rewraps the result with the same parent.
 * finish() turns the accumulated join into a ScriptDataSet.
 */
package kd.ai.mindstack.script.adapter.algo;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.HashJoinDataSet;

/**
 * ScriptHashJoinDataSet - Exported HashJoinDataSet class for script access.
 */
public final class ScriptHashJoinDataSet {
    
    private final HashJoinDataSet delegate;
    /**
     * The dataset that started the hash join, copied unchanged into every wrapper in the chain.
     */
    private final ScriptDataSet parent;
    
    ScriptHashJoinDataSet(HashJoinDataSet delegate, ScriptDataSet parent) {
        this.delegate = delegate;
        this.parent = parent;
    }
    
    @ScriptMethodExport
    public ScriptHashJoinDataSet addHashTable(ScriptHashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        return new ScriptHashJoinDataSet(
            delegate.addHashTable(hashTable.unwrap(), leftJoinKeyField, hashTableSelectFields),
            parent);
    }
    
    @ScriptMethodExport
    public ScriptHashJoinDataSet addHashTable(ScriptHashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields, boolean includeNotExist) {
        return new ScriptHashJoinDataSet(
            delegate.addHashTable(hashTable.unwrap(), leftJoinKeyField, hashTableSelectFields, includeNotExist),
            parent);
    }
    
    @ScriptMethodExport
    public ScriptHashJoinDataSet selectLeftFields(String[] leftFields) {
        return new ScriptHashJoinDataSet(delegate.selectLeftFields(leftFields), parent);
    }
    
    @ScriptMethodExport
    public ScriptDataSet finish() {
        // Builds the result through the public constructor, which reads the callable factory from
        // EngineContext.
        return new ScriptDataSet(delegate.finish());
    }
}
