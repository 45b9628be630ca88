/*
 * Runs script OQL queries directly through the platform ORM, after checking and rewriting them,
 * with no result caching. Each query unwraps the script arguments and reads the security switch
 * from configuration. Unless checking is disabled, it then normalizes the OQL, verifies parameter
 * binding, structure, entity and field permissions, and appends the data-permission filter before
 * executing.
 */
package kd.ai.mindstack.script.adapter.orm;

import kd.ai.mindstack.script.adapter.algo.ScriptDataSet;
import kd.ai.mindstack.script.bindings.ArgumentUnwrapper;
import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 受控的 ORM 脚本适配器。
 *
 * <p>职责：
 * <ol>
 *   <li>安全接管 ORM 查询，经由 ORM.queryDataSet 执行查询并返回脚本侧数据集 API。</li>
 *   <li>OQL 安全校验（实体权限、字段权限、数据权限、参数绑定）。</li>
 * </ol>
 *
 * <p>此类使用 final 修饰，限制继承场景。
 *
 * <p><b>临时兼容开关：</b>可通过配置项 {@code scriptorm.security.disabled} 临时关闭 OQL 安全校验。
 * 该开关仅用于脚本存量迁移阶段，迁移完成后应移除。
 */
public final class ScriptORM {

    private static final Log logger = LogFactory.getLog(ScriptORM.class);
    private static final String SECURITY_DISABLED_CONFIG_KEY = "scriptorm.security.disabled";

    /**
     * One ORM per instance, used for every query that instance runs.
     */
    private final ORM delegate = ORM.create();

    ScriptORM() {
    }

    /**
     * 查询数据集，返回脚本侧数据集 API。
     *
     * @param oql    OQL 查询语句
     * @param params 参数数组
     * @return 脚本可消费的数据集对象
     */
    @ScriptMethodExport
    public ScriptDataSet query(String oql, Object[] params) {
        Object[] unwrapped = ArgumentUnwrapper.unwrapArray(params);

        // The switch is looked up on each call, so a configuration change applies from the next
        // query on.
        if (!isSecurityDisabled()) {
            oql = applyPermissionCheck(oql, unwrapped);
        }

        return new ScriptDataSet(delegate.queryDataSet("mindstack-script", oql, unwrapped));
    }

    /**
     * 对 OQL 语句进行安全校验和数据权限拼接。
     *
     * @param oql    原始 OQL 语句
     * @param params 参数列表
     * @return 经过校验和过滤拼接后的 OQL 语句
     */
    private String applyPermissionCheck(String oql, Object[] params) {
        // Normalization comes first so that every later check and the final rewrite work on the
        // same text.
        oql = ScriptORMPermissionChecker.normalizeOql(oql);
        ScriptORMPermissionChecker.validateParamBinding(oql, params);
        ScriptORMPermissionChecker.validateOqlStructure(oql);

        String entityName = ScriptORMPermissionChecker.extractEntityName(oql);
        ScriptORMPermissionChecker.checkEntityPermission(entityName);

        // A null field list skips the field check; entity permission has already been checked by
        // this point.
        String[] fields = ScriptORMPermissionChecker.extractSelectFields(oql);
        if (fields != null) {
            ScriptORMPermissionChecker.checkFieldPermission(entityName, fields);
        }

        return ScriptORMPermissionChecker.appendDataPermission(entityName, oql);
    }

    /**
     * 检查安全校验是否已被临时关闭。
     * <p>
     * 配置项 {@code scriptorm.security.disabled} 值为 {@code true} 时关闭校验，
     * 默认值为 {@code false}（校验开启）。
     * <p>
     * <b>注意：</b>此为临时兼容开关，仅用于脚本存量迁移阶段。
     * 迁移完成后应移除配置项，恢复默认安全校验。
     *
     * @return true 表示安全校验已关闭
     */
    private boolean isSecurityDisabled() {
        String value = GaiParamConfigService.getConfigValue(SECURITY_DISABLED_CONFIG_KEY, "false");
        // Only the text true, in any letter case, disables checking; a missing record gives the
        // default false.
        boolean disabled = "true".equalsIgnoreCase(value);
        if (disabled) {
            logger.warn("ScriptORM: OQL security validation is DISABLED via config '{}'. "
                    + "This is a temporary compatibility switch and should be removed after "
                    + "script migration.", SECURITY_DISABLED_CONFIG_KEY);
        }
        return disabled;
    }
}
