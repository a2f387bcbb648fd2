package com.calvodex.sdpod.v3api.rule;

/**
 * A node of a parsed search rule: a logical operator over two expressions, a condition on a field, a field
 * (variable) or a value (base type).
 */
public abstract class Expression {
}
