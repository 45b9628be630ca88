/*
 * Exposes to scripts, under the ORM namespace, a factory for ScriptORM.
 */
package kd.ai.mindstack.script.adapter.orm;

import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * ORM 脚本入口绑定。
 *
 * <p>脚本侧通过 {@code ORM.create()} 获取 ORM 实例。安全校验通过配置项
 * {@code scriptorm.security.disabled} 控制，默认开启。
 */
@ScriptExport(namespace = "ORM")
public class ORMScriptBindings {

    private ORMScriptBindings() {
    }

    /**
     * 创建标准 ORM 实例。
     *
     * @return ScriptORM 实例
     */
    @ScriptMethodExport
    public static ScriptORM create() {
        // Each call returns a new instance with its own ORM delegate.
        return new ScriptORM();
    }
}
