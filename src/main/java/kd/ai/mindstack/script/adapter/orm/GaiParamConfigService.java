/*
 * Reads named parameters from a configuration entity. It loads the single newest record whose name
 * matches (ordered by id descending, limit 1) and returns its value tag when that is non-empty,
 * otherwise its plain value.
 */
package kd.ai.mindstack.script.adapter.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class GaiParamConfigService {

    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_VALUE_TAG = "value_tag";

    private static DynamicObject getConfigDo(String name) {
        QFilter qFilter = new QFilter(KEY_NAME, "=", name);
        DynamicObject[] configDoArr = BusinessDataServiceHelper.load("gai_n2a_param_config",
                "name,type,desc," + KEY_VALUE + "," + KEY_VALUE_TAG + ",creator", new QFilter[]{qFilter}, "id desc", 1);
        return configDoArr.length > 0 ? configDoArr[0] : null;
    }

    public static String getConfigValue(String name) {
        return getConfigValue(name, "");
    }

    public static String getConfigValue(String name, String defaultValue) {
        DynamicObject configDo = getConfigDo(name);
        // The default is used only when no record exists. A matching record with an empty tag
        // returns its own value field instead.
        if (configDo != null) {
            String value = configDo.getString(KEY_VALUE);
            String valueTag = configDo.getString(KEY_VALUE_TAG);
            return StringUtils.isNotEmpty(valueTag) ? valueTag : value;
        }
        return defaultValue;
    }
}
