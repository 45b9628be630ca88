/*
 * Stand-in for the script runtime's handle on one script function.
 */
package kd.ai.mindstack.script.callable;

public interface JsCallable {

    Object call(Object[] args);
}
