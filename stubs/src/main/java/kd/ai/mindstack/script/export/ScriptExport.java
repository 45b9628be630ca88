/*
 * Stand-in for the script runtime's export annotation: the host binds a class that carries it
 * under its namespace.
 */
package kd.ai.mindstack.script.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptExport {
    String namespace();
}
