/*
 * Stand-in for the script runtime's argument unwrapping: script values become plain Java values.
 * A script array inside the params becomes a List; other values pass unchanged.
 */
package kd.ai.mindstack.script.bindings;

import java.util.ArrayList;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

public final class ArgumentUnwrapper {

    private ArgumentUnwrapper() {
    }

    public static Object[] unwrapArray(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] mirrored = ScriptUtils.wrapArray(args);
        Object[] unwrapped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            unwrapped[i] = unwrap(mirrored[i]);
        }
        return unwrapped;
    }

    private static Object unwrap(Object value) {
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((ScriptObjectMirror) value).values()) {
                list.add(unwrap(item));
            }
            return list;
        }
        return value;
    }
}
