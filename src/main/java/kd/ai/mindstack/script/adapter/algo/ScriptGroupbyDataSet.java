/*
 * Wraps a BOS GroupbyDataSet so scripts can add aggregates fluently and then call finish() to get
 * a ScriptDataSet. Each aggregate call passes through to the delegate and wraps the returned
 * GroupbyDataSet in a new wrapper. The chain therefore keeps one pending grouping until finish()
 * ends it.
 */
package kd.ai.mindstack.script.adapter.algo;

import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.GroupbyDataSet;

/**
 * ScriptGroupbyDataSet - Exported GroupbyDataSet class for script access.
 */
public final class ScriptGroupbyDataSet {
    
    private final GroupbyDataSet delegate;
    
    /**
     * Package-private, so scripts can only get one from ScriptDataSet.groupBy and its overloads.
     */
    ScriptGroupbyDataSet(GroupbyDataSet delegate) {
        this.delegate = delegate;
    }
    
    // ========== Aggregate Functions ==========
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet sum(String field) {
        // Single-argument forms pass only the field and leave the output column name to the
        // delegate. The two-argument forms take an expression and an explicit alias.
        return new ScriptGroupbyDataSet(delegate.sum(field));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet sum(String expr, String alias) {
        return new ScriptGroupbyDataSet(delegate.sum(expr, alias));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet avg(String field) {
        return new ScriptGroupbyDataSet(delegate.avg(field));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet avg(String expr, String alias) {
        return new ScriptGroupbyDataSet(delegate.avg(expr, alias));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet max(String field) {
        return new ScriptGroupbyDataSet(delegate.max(field));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet max(String expr, String alias) {
        return new ScriptGroupbyDataSet(delegate.max(expr, alias));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet min(String field) {
        return new ScriptGroupbyDataSet(delegate.min(field));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet min(String expr, String alias) {
        return new ScriptGroupbyDataSet(delegate.min(expr, alias));
    }
    
    /**
     * Counts rows per group. count(alias) names the result column.
     */
    @ScriptMethodExport
    public ScriptGroupbyDataSet count() {
        return new ScriptGroupbyDataSet(delegate.count());
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet count(String alias) {
        return new ScriptGroupbyDataSet(delegate.count(alias));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet countDistinct(String[] fields) {
        // The field array goes straight to the delegate, so a script must pass an array here, not
        // separate arguments.
        return new ScriptGroupbyDataSet(delegate.countDistinct(fields));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet countDistinct(String[] fields, String alias) {
        return new ScriptGroupbyDataSet(delegate.countDistinct(fields, alias));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupConcat(String field) {
        return new ScriptGroupbyDataSet(delegate.groupConcat(field));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupConcat(String field, String alias) {
        return new ScriptGroupbyDataSet(delegate.groupConcat(field, alias));
    }
    
    /**
     * The separator is passed as given. The shorter overloads leave it to the delegate.
     */
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupConcat(String field, String alias, String separator) {
        return new ScriptGroupbyDataSet(delegate.groupConcat(field, alias, separator));
    }
    
    // ========== Terminal ==========
    
    @ScriptMethodExport
    public ScriptDataSet finish() {
        // Uses the public ScriptDataSet constructor, so the result takes its callable factory from
        // EngineContext at this moment.
        return new ScriptDataSet(delegate.finish());
    }
}
