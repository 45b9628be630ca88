/*
 * Stand-in for the platform's transfer object around one field control rule.
 */
package kd.bos.permission.api;

public final class FieldControlRuleDto {

    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
