/*
 * Stand-in for the platform's Algo dataset: a query (SQL and its parameters) over the platform
 * database. Its rows are read on first need and once, through one cursor. Every transform, join,
 * hash join and group-by builds a new query around this one, so the database computes the result.
 */
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import kd.bos.db.PlatformDatabase;

public class DataSet implements Iterable<Row>, AutoCloseable {

    final String sql;
    final List<Object> params;
    private RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    public DataSet(String sql, List<?> params) {
        this.sql = sql;
        this.params = new ArrayList<>(params);
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            try (PreparedStatement st = PlatformDatabase.prepare(sql, params)) {
                ResultSetMetaData md = st.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), DataType.fromSqlType(md.getColumnType(i + 1)));
                }
                rowMeta = new RowMeta(fields);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + ": " + sql, e);
            }
        }
        return rowMeta;
    }

    private List<Object[]> rows() {
        if (rows == null) {
            rows = PlatformDatabase.query(sql, params);
        }
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows().size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(getRowMeta(), rows().get(cursor++));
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
        rows = Collections.emptyList();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * A new dataset that selects from this one as the derived table t; extra parameters follow
     * this query's own.
     */
    DataSet derive(String selectList, String tail, Object... tailParams) {
        List<Object> all = new ArrayList<>(params);
        all.addAll(Arrays.asList(tailParams));
        return new DataSet("select " + selectList + " from (" + sql + ") t" + tail, all);
    }

    public DataSet select(String... exprs) {
        return select(false, exprs);
    }

    public DataSet select(String exprs) {
        return derive(exprs, "");
    }

    public DataSet select(boolean distinct, String... exprs) {
        return derive((distinct ? "distinct " : "") + String.join(", ", exprs), "");
    }

    public DataSet where(String expr) {
        return derive("*", " where " + expr);
    }

    public DataSet filter(String expr) {
        return where(expr);
    }

    public DataSet orderBy(String[] fields) {
        return derive("*", " order by " + String.join(", ", fields));
    }

    public DataSet distinct() {
        return derive("distinct *", "");
    }

    public DataSet top(int n) {
        return derive("*", " limit ?", n);
    }

    public DataSet range(int start, int length) {
        return derive("*", " limit ? offset ?", length, start);
    }

    public DataSet addField(String expr, String alias) {
        return derive("t.*, " + expr + " as " + quote(alias), "");
    }

    public DataSet removeFields(String[] fields) {
        List<String> removed = Arrays.stream(fields).map(f -> f.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        return derive(Arrays.stream(getRowMeta().getFieldNames())
                .filter(name -> !removed.contains(name.toLowerCase(Locale.ROOT)))
                .map(DataSet::quote).collect(Collectors.joining(", ")), "");
    }

    /**
     * Copy runs the same SQL again as a new query and shares no cursor with this dataset. In this
     * stub a dataset stays usable after select, where, join or any other transform built from it,
     * unlike the platform, where such a use consumes the dataset and copy is needed to use it
     * again.
     */
    public DataSet copy() {
        return new DataSet(sql, params);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, "inner");
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, "left");
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, "right");
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, "full");
    }

    public HashJoinDataSet hashJoin(HashTable table, String leftJoinKeyField, String[] tableFields) {
        return new HashJoinDataSet(this).addHashTable(table, leftJoinKeyField, tableFields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public int count(String field, boolean distinct) {
        DataSet counted = derive("count(" + (distinct ? "distinct " : "") + field + ")", "");
        return ((Number) PlatformDatabase.query(counted.sql, counted.params).get(0)[0]).intValue();
    }

    public HashTable toHashTable(String keyField) {
        return new HashTable(this, keyField);
    }

    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.create(this, hint.getTimeout());
    }

    /**
     * The quoted column of this dataset that the name means, matched without regard to case.
     */
    String column(String name) {
        return quote(getRowMeta().getFields()[getRowMeta().getFieldIndex(name, true)].getName());
    }

    /**
     * HSQLDB keeps unquoted names in upper case, so a quoted name is written in upper case to mean
     * the same column; row metas report names in lower case.
     */
    static String quote(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }
}
