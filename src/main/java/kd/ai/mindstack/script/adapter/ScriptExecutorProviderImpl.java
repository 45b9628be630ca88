/*
 * Lets the script engine wrap its executor services: wrapExecutor hands the given executor to
 * BOS's ThreadLifeCycleManager and returns the wrapper that the manager produces, under the
 * provider name below.
 */
package kd.ai.mindstack.script.adapter;

import java.util.concurrent.ExecutorService;

import kd.ai.mindstack.script.spi.ScriptExecutorProvider;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Script Executor Provider Implementation
 * 
 * Wraps executor services through BOS's ThreadLifeCycleManager.
 */
public class ScriptExecutorProviderImpl implements ScriptExecutorProvider {
    
    @Override
    public String getName() {
        return "ScriptExecutorAdapter";
    }
    
    @Override
    public ExecutorService wrapExecutor(ExecutorService original) {
        return ThreadLifeCycleManager.wrapExecutorService(original);
    }
}
