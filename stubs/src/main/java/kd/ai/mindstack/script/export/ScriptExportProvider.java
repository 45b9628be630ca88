/*
 * Stand-in for the script runtime's plug-in point: found through ServiceLoader, it names the
 * classes that the host binds under their @ScriptExport namespaces.
 */
package kd.ai.mindstack.script.export;

import java.util.List;

public interface ScriptExportProvider {

    String getName();

    List<Class<?>> getExportClasses();
}
