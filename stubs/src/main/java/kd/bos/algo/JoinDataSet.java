/*
 * Stand-in for the platform's Algo join builder: key pairs and the selected fields of each side,
 * turned by finish into one SQL join of the two queries.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final String kind;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, String kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add("l." + left.column(leftField) + " = r." + right.column(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            columns.add("l." + left.column(field));
        }
        for (String field : rightFields) {
            columns.add("r." + right.column(field));
        }
        return this;
    }

    /**
     * Takes each field from the side that has it, the left side first.
     */
    public JoinDataSet select(String... fields) {
        for (String field : fields) {
            boolean onLeft = left.getRowMeta().getFieldIndex(field, false) >= 0;
            columns.add(onLeft ? "l." + left.column(field) : "r." + right.column(field));
        }
        return this;
    }

    /**
     * Without a select, gives every left field and the right fields whose names the left lacks.
     */
    public DataSet finish() {
        List<String> selected = new ArrayList<>(columns);
        if (selected.isEmpty()) {
            for (String name : left.getRowMeta().getFieldNames()) {
                selected.add("l." + DataSet.quote(name));
            }
            for (String name : right.getRowMeta().getFieldNames()) {
                if (left.getRowMeta().getFieldIndex(name, false) < 0) {
                    selected.add("r." + DataSet.quote(name));
                }
            }
        }
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("select " + String.join(", ", selected) + " from (" + left.sql + ") l " + kind
                + " join (" + right.sql + ") r on " + (conditions.isEmpty() ? "true" : String.join(" and ", conditions)),
                params);
    }
}
