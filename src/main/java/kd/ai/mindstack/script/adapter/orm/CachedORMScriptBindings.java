/*
 * Exposes to scripts, under the CachedORM namespace, a factory for CachedScriptORM.
 */
package kd.ai.mindstack.script.adapter.orm;

import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * 可缓存的 ORM 脚本入口绑定。
 *
 * @see CachedScriptORM
 * @see ORMScriptBindings
 */
@ScriptExport(namespace = "CachedORM")
public class CachedORMScriptBindings {

    private CachedORMScriptBindings() {
    }

    /**
     * 创建带 trace 追踪的可缓存 ORM 实例。
     *
     * @param traceId 追踪标识，用于缓存分区
     * @return CachedScriptORM 实例
     */
    @ScriptMethodExport
    public static CachedScriptORM create(String traceId) {
        // Instances created with the same traceId share one cache group.
        return new CachedScriptORM(traceId);
    }
}
