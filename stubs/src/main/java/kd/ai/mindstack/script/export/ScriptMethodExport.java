/*
 * Stand-in for the script runtime's marker of the methods that scripts may call.
 */
package kd.ai.mindstack.script.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethodExport {
}
