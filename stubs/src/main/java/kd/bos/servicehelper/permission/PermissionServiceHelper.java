/*
 * Stand-in for the platform's permission service, over the stand-in's tables: the entities a user
 * may use (t_perm_entity, placed under their apps and clouds by t_meta_entity and t_meta_app), and
 * the fields a user may not read (t_perm_field).
 */
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.PlatformDatabase;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * JSON clouds, each with its apps as children, each with its forms as children; every node
     * has an id.
     */
    public static String getUsableEntitiesInfo(long userId) {
        List<Object[]> rows = PlatformDatabase.query("select a.cloud, a.id, e.number from t_perm_entity p"
                + " join t_meta_entity e on lower(e.number) = lower(p.entity) join t_meta_app a on a.number = e.app"
                + " where p.user_id = ? order by a.cloud, a.id, e.number", List.of(userId));
        JSONArray clouds = new JSONArray();
        for (Object[] row : rows) {
            JSONArray apps = child(clouds, row[0]);
            child(child(apps, row[1]), row[2]);
        }
        return clouds.toJSONString();
    }

    /**
     * The children of the node with the given id, added last to the list when it is not there.
     */
    private static JSONArray child(JSONArray nodes, Object id) {
        JSONObject last = nodes.isEmpty() ? null : nodes.getJSONObject(nodes.size() - 1);
        if (last == null || !id.equals(last.get("id"))) {
            last = new JSONObject();
            last.put("id", id);
            last.put("children", new JSONArray());
            nodes.add(last);
        }
        return last.getJSONArray("children");
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityName) {
        Set<String> canNotRead = new HashSet<>();
        for (Object[] row : PlatformDatabase.query("select field from t_perm_field where user_id = ? and app_id = ?"
                + " and lower(entity) = lower(?)", Arrays.asList(userId, appId, entityName))) {
            canNotRead.add((String) row[0]);
        }
        return canNotRead.isEmpty() ? null
                : new FieldControlRules(List.of(new FieldControlRuleDto(new FieldControlRule(canNotRead))));
    }
}
