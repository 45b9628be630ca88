/*
 * Wraps a BOS JoinDataSet created by one of ScriptDataSet's join methods. on and select pass to
 * the delegate and rewrap the result with the same left and right wrappers, and finish() ends the
 * join as a ScriptDataSet.
 */
package kd.ai.mindstack.script.adapter.algo;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.JoinDataSet;

/**
 * ScriptJoinDataSet - Exported JoinDataSet class for script access.
 */
public final class ScriptJoinDataSet {
    
    private final JoinDataSet delegate;
    private final ScriptDataSet left;
    private final ScriptDataSet right;
    
    ScriptJoinDataSet(JoinDataSet delegate, ScriptDataSet left, ScriptDataSet right) {
        this.delegate = delegate;
        this.left = left;
        this.right = right;
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet on(String leftField, String rightField) {
        // Adds one key pair per call. Repeated on calls chain further pairs through the delegate.
        return new ScriptJoinDataSet(delegate.on(leftField, rightField), left, right);
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet select(String[] leftFields, String[] rightFields) {
        // Picks columns from each side separately. The varargs form below passes one list of field
        // names.
        return new ScriptJoinDataSet(delegate.select(leftFields, rightFields), left, right);
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet select(String... fields) {
        return new ScriptJoinDataSet(delegate.select(fields), left, right);
    }
    
    @ScriptMethodExport
    public ScriptDataSet finish() {
        // The result's callable factory comes from EngineContext, not from the left or right
        // wrappers.
        return new ScriptDataSet(delegate.finish());
    }
}
