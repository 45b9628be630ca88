/*
 * Stand-in for the platform's business data service: loads records of an entity's table in the
 * platform database, with each filter's value as a parameter.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.PlatformDatabase;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] fields = selectFields.toUpperCase(Locale.ROOT).split("\\s*,\\s*");
        StringBuilder sql = new StringBuilder("select \"").append(String.join("\", \"", fields)).append("\" from ")
                .append(entityName);
        List<Object> params = new ArrayList<>();
        // Each filter adds only its own condition with its value bound as one parameter; its
        // nested and/or filters are dropped, unlike the platform, which applies the whole filter
        // tree.
        for (int i = 0; filters != null && i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].getProperty()).append(' ')
                    .append(filters[i].getCP()).append(" ?");
            params.add(filters[i].getValue());
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql.append(" order by ").append(orderBy);
        }
        if (top > 0) {
            sql.append(" limit ?");
            params.add(top);
        }
        List<Object[]> rows = PlatformDatabase.query(sql.toString(), params);
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int r = 0; r < objects.length; r++) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i].toLowerCase(Locale.ROOT), rows.get(r)[i]);
            }
            objects[r] = new DynamicObject(values);
        }
        return objects;
    }
}
