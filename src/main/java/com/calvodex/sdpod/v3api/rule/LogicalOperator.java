/*
 * A binary AND or OR node of a rule tree.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * AND / OR of two expressions.
 */
public class LogicalOperator extends Expression {

    public enum Type {
        AND, OR
    }

    private final Type type;
    private final Expression leftOperand;
    private final Expression rightOperand;

    /**
     * RuleParser.join builds chains nested to the left. For example, a, b and c become ((a op b)
     * op c), so the evaluation order follows the order of the entries.
     */
    public LogicalOperator(Type type, Expression leftOperand, Expression rightOperand) {
        this.type = type;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    public Type getType() {
        return type;
    }

    public Expression getLeftOperand() {
        return leftOperand;
    }

    public Expression getRightOperand() {
        return rightOperand;
    }
}
