/*
 * Stand-in for the platform's field control rules of one user on one entity.
 */
package kd.bos.permission.api;

import java.util.List;

public final class FieldControlRules {

    private final List<FieldControlRuleDto> fieldControlRuleDtos;

    public FieldControlRules(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
