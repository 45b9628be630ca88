/*
 * Stand-in for the platform's business data object: the loaded fields of one record, by name
 * without regard to case.
 */
package kd.bos.dataentity.entity;

import java.util.Locale;
import java.util.Map;

public final class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name.toLowerCase(Locale.ROOT));
        return value == null ? null : value.toString();
    }
}
