/*
 * Stand-in for the platform's data-permission filters: the current user's filters on an entity in
 * an app, one QFilter for each row of the stand-in's table t_perm_datafilter. The value is kept as
 * JSON, so numbers stay numbers and an array is a list; a null value is an empty value.
 */
package kd.bos.entity.filter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.PlatformDatabase;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /**
     * The flag and the extension carry options that the stand-in's filters do not use.
     */
    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean flag, String appId,
                                                         Object extension, UserService userService) {
        List<QFilter> filters = new ArrayList<>();
        for (Object[] row : PlatformDatabase.query("select property, cp, value_json from t_perm_datafilter"
                + " where user_id = ? and app_id = ? and lower(entity) = lower(?)",
                Arrays.asList(userService.getCurrUserId(), appId, entityType.getName()))) {
            Object value = row[2] == null ? new QEmptyValue() : JSON.parse((String) row[2]);
            filters.add(new QFilter((String) row[0], (String) row[1], value));
        }
        return filters;
    }
}
