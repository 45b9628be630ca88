/*
 * Stand-in for the script runtime's plug-in point that wraps the executor the scripts run on;
 * found through ServiceLoader.
 */
package kd.ai.mindstack.script.spi;

import java.util.concurrent.ExecutorService;

public interface ScriptExecutorProvider {

    String getName();

    ExecutorService wrapExecutor(ExecutorService original);
}
