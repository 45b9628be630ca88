/*
 * Stand-in for the platform's ORM: an OQL query runs as SQL on the platform database with its
 * parameters; a collection parameter fills an "in (?)" with one placeholder for each item.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        StringBuilder sql = new StringBuilder(oql.length());
        List<Object> values = new ArrayList<>();
        int next = 0;
        boolean quoted = false;
        for (char c : oql.toCharArray()) {
            quoted ^= c == '\'';
            if (c == '?' && !quoted && params != null && next < params.length) {
                Object param = params[next++];
                Collection<?> items = param instanceof Collection ? (Collection<?>) param : Collections.singleton(param);
                sql.append(String.join(",", Collections.nCopies(items.size(), "?")));
                values.addAll(items);
            } else {
                sql.append(c);
            }
        }
        return new DataSet(sql.toString(), values);
    }
}
