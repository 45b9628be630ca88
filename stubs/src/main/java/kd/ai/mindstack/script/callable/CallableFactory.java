/*
 * Stand-in for the script runtime's bridge from script functions to Java calls.
 */
package kd.ai.mindstack.script.callable;

public interface CallableFactory {

    boolean isCallable(Object candidate);

    JsCallable wrapDirect(Object function);
}
