/*
 * Wraps a BOS DataSet so scripts can build tabular queries without seeing BOS types. Every
 * projection, filter, sort, limit or field change calls the matching delegate method and wraps the
 * result in a new ScriptDataSet, so calls chain and earlier wrappers are never changed. Joins,
 * hash joins and group-bys return builder wrappers whose finish() produces a ScriptDataSet again.
 * Terminal methods read rows from the delegate and wrap each one in a ScriptRow that shares this
 * object's ScriptRowMeta.
 */
package kd.ai.mindstack.script.adapter.algo;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.CallableFactory;
import kd.ai.mindstack.script.callable.JsCallable;
import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;

/**
 * ScriptDataSet - Exported DataSet class for script access.
 * 
 * <p>This is the main collection-oriented API that scripts use to manipulate tabular data.
 * All BOS classes are hidden behind the adapter layer.
 */
public final class ScriptDataSet {
    
    private final DataSet delegate;
    /**
     * Built once from the delegate's row meta and handed to every ScriptRow this wrapper creates,
     * so all rows share one field list.
     */
    private final ScriptRowMeta meta;
    /**
     * Only read by forEach. Derived wrappers receive the same factory through the package
     * constructor.
     */
    private final CallableFactory callableFactory;
    
    /**
     * Public entry point. It takes the factory from EngineContext at construction, and that
     * factory may be null. The finish() methods of the builder wrappers also use this constructor,
     * so they pick up the current context factory again.
     */
    public ScriptDataSet(DataSet delegate) {
        this.delegate = delegate;
        this.meta = new ScriptRowMeta(delegate.getRowMeta());
        this.callableFactory = EngineContext.getCallableFactory();
    }
    
    /**
     * Used by the chained operations so the factory chosen at the start carries through the whole
     * chain.
     */
    ScriptDataSet(DataSet delegate, CallableFactory callableFactory) {
        this.delegate = delegate;
        this.meta = new ScriptRowMeta(delegate.getRowMeta());
        this.callableFactory = callableFactory;
    }
    
    @ScriptMethodExport
    public ScriptRowMeta getMeta() {
        return meta;
    }
    
    @ScriptMethodExport
    public boolean isEmpty() {
        return delegate.isEmpty();
    }
    
    // ========== Projection Operations ==========
    
    @ScriptMethodExport
    public ScriptDataSet select(String... exprs) {
        return new ScriptDataSet(delegate.select(exprs), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet select(String exprs) {
        return new ScriptDataSet(delegate.select(exprs), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet select(boolean distinct, String... exprs) {
        return new ScriptDataSet(delegate.select(distinct, exprs), callableFactory);
    }
    
    // ========== Filter Operations ==========
    
    @ScriptMethodExport
    public ScriptDataSet where(String expr) {
        return new ScriptDataSet(delegate.where(expr), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet filter(String expr) {
        return new ScriptDataSet(delegate.filter(expr), callableFactory);
    }
    
    // ========== Sort Operations ==========
    
    @ScriptMethodExport
    public ScriptDataSet orderBy(String... fields) {
        return new ScriptDataSet(delegate.orderBy(fields), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet orderByFromList(List<String> fields) {
        // For null or empty input it returns this same instance rather than a new wrapper.
        // Otherwise the list is turned into an array for the varargs orderBy, so ["a","b"] behaves
        // like orderBy("a","b").
        if (fields == null || fields.isEmpty()) {
            return this;
        }
        return orderBy(fields.toArray(new String[fields.size()]));
    }
    
    // ========== Distinct Operations ==========
    
    @ScriptMethodExport
    public ScriptDataSet distinct() {
        return new ScriptDataSet(delegate.distinct(), callableFactory);
    }
    
    // ========== Top/Limit Operations ==========
    
    @ScriptMethodExport
    public ScriptDataSet top(int n) {
        return new ScriptDataSet(delegate.top(n), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet limit(int start, int length) {
        // Maps to the delegate's range. For example, limit(10, 5) becomes range(10, 5).
        return new ScriptDataSet(delegate.range(start, length), callableFactory);
    }
    
    // ========== Add/Remove Fields ==========
    
    @ScriptMethodExport
    public ScriptDataSet addField(String expr, String alias) {
        return new ScriptDataSet(delegate.addField(expr, alias), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet removeFields(String... fields) {
        return new ScriptDataSet(delegate.removeFields(fields), callableFactory);
    }
    
    @ScriptMethodExport
    public ScriptDataSet removeField(String fieldName) {
        // Passes the single name through the varargs form, so removeField("x") is the same as
        // removeFields("x").
        return removeFields(fieldName);
    }
    
    // ========== Copy ==========
    
    @ScriptMethodExport
    public ScriptDataSet copy() {
        return new ScriptDataSet(delegate.copy(), callableFactory);
    }
    
    // ========== Join Operations ==========
    
    @ScriptMethodExport
    public ScriptJoinDataSet leftJoin(ScriptDataSet right) {
        // Both sides are unwrapped to their delegates. The two script wrappers are stored in the
        // join builder, and nothing runs until its on/select/finish calls are made.
        JoinDataSet joinDs = delegate.leftJoin(right.delegate);
        return new ScriptJoinDataSet(joinDs, this, right);
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet innerJoin(ScriptDataSet right) {
        JoinDataSet joinDs = delegate.join(right.delegate);
        return new ScriptJoinDataSet(joinDs, this, right);
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet rightJoin(ScriptDataSet right) {
        JoinDataSet joinDs = delegate.rightJoin(right.delegate);
        return new ScriptJoinDataSet(joinDs, this, right);
    }
    
    @ScriptMethodExport
    public ScriptJoinDataSet fullJoin(ScriptDataSet right) {
        JoinDataSet joinDs = delegate.fullJoin(right.delegate);
        return new ScriptJoinDataSet(joinDs, this, right);
    }
    
    // ========== Hash Join Operations ==========
    
    @ScriptMethodExport
    public ScriptHashJoinDataSet hashJoin(ScriptHashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        // The hash table is unwrapped to its BOS form. The result keeps this dataset as its
        // parent.
        return new ScriptHashJoinDataSet(
            delegate.hashJoin(hashTable.unwrap(), leftJoinKeyField, hashTableSelectFields),
            this);
    }
    
    // ========== Group By Operations ==========
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupBy() {
        return new ScriptGroupbyDataSet(delegate.groupBy());
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupBy(String[] groupFields) {
        return new ScriptGroupbyDataSet(delegate.groupBy(groupFields));
    }
    
    @ScriptMethodExport
    public ScriptGroupbyDataSet groupByFromList(List<String> groupFields) {
        // For null or empty input it falls back to the no-field groupBy() instead of passing an
        // empty array.
        if (groupFields == null || groupFields.isEmpty()) {
            return groupBy();
        }
        return groupBy(groupFields.toArray(new String[groupFields.size()]));
    }
    
    // ========== Terminal Operations ==========
    
    @ScriptMethodExport
    public void forEach(Object callback) {
        // Throws when no factory was captured or when the factory does not see the argument as
        // callable, so a null factory never reaches wrapDirect.
        if (callableFactory == null || !callableFactory.isCallable(callback)) {
            throw new IllegalArgumentException("Callback must be a JavaScript function");
        }
        
        JsCallable jsCallback = callableFactory.wrapDirect(callback);
        for (Row row : delegate) {
            // Each call receives exactly one argument, a new ScriptRow that shares this dataset's
            // meta.
            jsCallback.call(new Object[]{new ScriptRow(row, meta)});
        }
    }
    
    @ScriptMethodExport
    public ScriptRow first() {
        // Reads through hasNext/next on the delegate itself and returns null when there is no row.
        if (!delegate.hasNext()) {
            return null;
        }
        return new ScriptRow(delegate.next(), meta);
    }
    
    @ScriptMethodExport
    public List<ScriptRow> toList() {
        List<ScriptRow> result = new ArrayList<>();
        // Collects every row the delegate yields. Each list element is its own ScriptRow wrapper
        // around the same shared meta.
        for (Row row : delegate) {
            result.add(new ScriptRow(row, meta));
        }
        return result;
    }
    
    @ScriptMethodExport
    public int count(String field, boolean distinct) {
        return delegate.count(field, distinct);
    }
    
    @ScriptMethodExport
    public ScriptHashTable toHashTable(String keyField) {
        return new ScriptHashTable(delegate.toHashTable(keyField));
    }
    
    // ========== Internal ==========
    
    DataSet unwrap() {
        return delegate;
    }
}
