/*
 * A leaf node of a rule that joins a field, a condition and a value.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * One condition: field (Variable), condition, value (BaseType).
 */
public class ConditionalOperator extends Expression {

    private final Expression leftOperand;
    private final Operation.Conditions condition;
    private final Expression rightOperand;

    /**
     * The operands are stored as Expression, but the constructor accepts only a Variable and a
     * BaseType. The casts in Rule and the validators rely on this.
     */
    public ConditionalOperator(Variable leftOperand, Operation.Conditions condition, BaseType rightOperand) {
        this.leftOperand = leftOperand;
        this.condition = condition;
        this.rightOperand = rightOperand;
    }

    public Expression getLeftOperand() {
        return leftOperand;
    }

    public Operation.Conditions getCondition() {
        return condition;
    }

    public Expression getRightOperand() {
        return rightOperand;
    }
}
