/*
 * Stand-in for the script runtime's engine context: the CallableFactory that the host set for the
 * thread that runs the script.
 */
package kd.ai.mindstack.script;

import kd.ai.mindstack.script.callable.CallableFactory;

public final class EngineContext {

    private static final ThreadLocal<CallableFactory> CALLABLE_FACTORY = new ThreadLocal<>();

    private EngineContext() {
    }

    public static CallableFactory getCallableFactory() {
        return CALLABLE_FACTORY.get();
    }

    public static void setCallableFactory(CallableFactory factory) {
        CALLABLE_FACTORY.set(factory);
    }
}
