/*
 * Registers both ORM binding classes with the script runtime under the provider name ORMAdapter.
 */
package kd.ai.mindstack.script.adapter.orm;

import java.util.Arrays;
import java.util.List;

import kd.ai.mindstack.script.export.ScriptExportProvider;

/**
 * ORM 脚本导出提供者。
 *
 * <p>将 {@link ORMScriptBindings} 和 {@link CachedORMScriptBindings} 注册到脚本运行时，
 * 脚本侧可通过 {@code ORM.create()} 和 {@code CachedORM.create(traceId)} 获取实例。
 */
public class ORMScriptExportProvider implements ScriptExportProvider {

    @Override
    public String getName() {
        return "ORMAdapter";
    }

    @Override
    public List<Class<?>> getExportClasses() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(
                ORMScriptBindings.class,
                CachedORMScriptBindings.class
        );
    }
}
