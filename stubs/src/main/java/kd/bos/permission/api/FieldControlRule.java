/*
 * Stand-in for the platform's field control rule: the fields a user may not read.
 */
package kd.bos.permission.api;

import java.util.Set;

public final class FieldControlRule {

    private final Set<String> canNotReadFields;

    public FieldControlRule(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
