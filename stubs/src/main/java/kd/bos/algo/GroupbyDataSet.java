/*
 * Stand-in for the platform's Algo group-by builder: the aggregates asked for, turned by finish
 * into one SQL GROUP BY over the source query; without group fields, all rows form one group.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> columns = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
        for (String field : groupFields) {
            columns.add(source.column(field));
        }
    }

    private GroupbyDataSet aggregate(String function, String argument, String alias) {
        columns.add(function + "(" + argument + ") as " + DataSet.quote(alias));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return aggregate("sum", field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return aggregate("sum", expr, alias);
    }

    public GroupbyDataSet avg(String field) {
        return aggregate("avg", field, field);
    }

    public GroupbyDataSet avg(String expr, String alias) {
        return aggregate("avg", expr, alias);
    }

    public GroupbyDataSet max(String field) {
        return aggregate("max", field, field);
    }

    public GroupbyDataSet max(String expr, String alias) {
        return aggregate("max", expr, alias);
    }

    public GroupbyDataSet min(String field) {
        return aggregate("min", field, field);
    }

    public GroupbyDataSet min(String expr, String alias) {
        return aggregate("min", expr, alias);
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        return aggregate("count", "*", alias);
    }

    /**
     * Named after the fields, joined by '_', when no alias is given.
     */
    public GroupbyDataSet countDistinct(String[] fields) {
        return countDistinct(fields, String.join("_", fields));
    }

    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        return aggregate("count", "distinct " + String.join(", ", fields), alias);
    }

    public GroupbyDataSet groupConcat(String field) {
        return groupConcat(field, field);
    }

    public GroupbyDataSet groupConcat(String field, String alias) {
        return groupConcat(field, alias, ",");
    }

    /**
     * HSQLDB takes the separator only as a literal, not as a parameter, so it is written quoted
     * with its quotes doubled.
     */
    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        return aggregate("group_concat", field + " separator '" + separator.replace("'", "''") + "'", alias);
    }

    public DataSet finish() {
        String groupBy = groupFields.length == 0 ? "" : " group by " + String.join(", ", columns.subList(0, groupFields.length));
        return source.derive(String.join(", ", columns), groupBy);
    }
}
