/*
 * Stand-in for the platform's Algo hash join builder: each hash table added is joined on its key
 * to a field of the left rows, as an inner join, or as a left join when rows without a match are
 * kept.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class HashJoinDataSet {

    private final DataSet left;
    private final List<String> columns = new ArrayList<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> tableParams = new ArrayList<>();
    private String[] leftFields;
    private int tables;

    HashJoinDataSet(DataSet left) {
        this.left = left;
    }

    public HashJoinDataSet addHashTable(HashTable table, String leftJoinKeyField, String[] tableFields) {
        return addHashTable(table, leftJoinKeyField, tableFields, false);
    }

    public HashJoinDataSet addHashTable(HashTable table, String leftJoinKeyField, String[] tableFields,
                                        boolean includeNotExist) {
        String alias = "h" + tables++;
        for (String field : tableFields) {
            columns.add(alias + "." + table.source.column(field));
        }
        joins.append(includeNotExist ? " left join (" : " inner join (").append(table.source.sql).append(") ")
                .append(alias).append(" on l.").append(left.column(leftJoinKeyField)).append(" = ")
                .append(alias).append('.').append(table.source.column(table.keyField));
        tableParams.addAll(table.source.params);
        return this;
    }

    public HashJoinDataSet selectLeftFields(String[] leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    public DataSet finish() {
        List<String> selected = new ArrayList<>();
        for (String field : leftFields == null ? left.getRowMeta().getFieldNames() : leftFields) {
            selected.add("l." + left.column(field));
        }
        selected.addAll(columns);
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(tableParams);
        return new DataSet("select " + String.join(", ", selected) + " from (" + left.sql + ") l" + joins, params);
    }
}
