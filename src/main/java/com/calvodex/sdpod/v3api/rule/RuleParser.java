/*
 * Turns search criteria JSON, given as one entry or as an array of entries, into a Rule tree. The
 * public entry points lead to parseArray or parseEntry. parseEntry builds a ConditionalOperator
 * for the entry, optionally passes it to the validator, and then folds in the entry's children.
 * join links each new expression to the expression built so far. getCriteriaObject works in the
 * other direction, producing an entry from a field, a value and a query comparator.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

/**
 * Parses search criteria JSON into a Rule. A criteria entry is {field, condition, value | values,
 * logical_operator, children}; an array joins its entries in order, each by its own logical_operator
 * (AND when absent); children are joined to their entry the same way. A validator may refuse conditions.
 */
public class RuleParser {

    public static Rule getRule(JSONObject criteria) throws RuleParserException {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONArray criteria) throws RuleParserException {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONObject criteria, RuleValidator validator) throws RuleParserException {
        return new Rule.Builder().withExpression(parseEntry(criteria, validator)).build();
    }

    public static Rule getRule(JSONArray criteria, RuleValidator validator) throws RuleParserException {
        return new Rule.Builder().withExpression(parseArray(criteria, validator)).build();
    }

    /** The expression of one criteria entry (with its children), without validation. */
    public static Expression fromJSONObject(JSONObject criteria) throws RuleParserException {
        return parseEntry(criteria, null);
    }

    /** A criteria entry for a field, value and query comparator. */
    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        // The lookup returns the first condition that uses the comparator, so the BETWEEN
        // comparator always maps back to "between", never to "not between". An unknown comparator
        // falls back to "is".
        Operation.Conditions condition = Operation.Conditions.getConditionForComparator(comparator);
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("condition", condition != null ? condition.getKey() : Operation.Conditions.IS.getKey());
        if (value instanceof JSONArray) {
            criteria.put("values", value);
        } else {
            criteria.put("value", value == null ? JSONObject.NULL : value);
        }
        return criteria;
    }

    private static Expression parseArray(JSONArray criteria, RuleValidator validator) throws RuleParserException {
        Expression expression = null;
        for (int i = 0; i < criteria.length(); i++) {
            // A non-object item, including JSON null, stops parsing with an exception; it is not
            // skipped.
            JSONObject entry = criteria.optJSONObject(i);
            if (entry == null) {
                throw new RuleParserException("A criteria entry must be a JSON object", null);
            }
            Expression entryExpression = parseEntry(entry, validator);
            // Because join returns the right side while nothing has been built yet, the first
            // entry's logical_operator is ignored. For example, [a, {b, "or"}, {c}] gives ((a OR
            // b) AND c).
            expression = join(expression, entryExpression, entry.optString("logical_operator", "AND"));
        }
        // This is reached only for an empty array.
        if (expression == null) {
            throw new RuleParserException("Empty criteria", null);
        }
        return expression;
    }

    private static Expression parseEntry(JSONObject entry, RuleValidator validator) throws RuleParserException {
        if (entry == null) {
            throw new RuleParserException("Empty criteria", null);
        }
        String field = entry.optString("field", null);
        // An entry whose field is missing or empty is refused before its condition is looked up.
        if (field == null || field.isEmpty()) {
            throw new RuleParserException("The criteria has no field", null);
        }
        // A missing condition is looked up as "", which matches no condition and so raises the
        // unknown-condition error.
        Operation.Conditions condition = Operation.Conditions.getCondition(entry.optString("condition", ""));
        if (condition == null) {
            throw new RuleParserException("Unknown condition " + entry.opt("condition"), field);
        }
        // "values" takes precedence over "value" when both are present. An entry with neither gets
        // a null value.
        Object value = entry.has("values") ? entry.get("values") : entry.opt("value");
        ConditionalOperator conditional = new ConditionalOperator(new Variable(field), condition, BaseType.getBaseType(value));
        // Each entry is validated before its children are parsed, so a refused parent stops
        // parsing before any child is looked at.
        if (validator != null) {
            validator.validate(conditional);
        }
        Expression expression = conditional;
        JSONArray children = entry.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                // Children are folded onto the entry's own expression in the same left-nested way
                // as array entries. For example, entry a with children b and c becomes ((a op b)
                // op c). A null child makes parseEntry throw "Empty criteria".
                expression = join(expression, parseEntry(child, validator), child != null ? child.optString("logical_operator", "AND") : "AND");
            }
        }
        return expression;
    }

    private static Expression join(Expression left, Expression right, String operator) throws RuleParserException {
        if (left == null) {
            return right;
        }
        LogicalOperator.Type type;
        if ("or".equalsIgnoreCase(operator)) {
            type = LogicalOperator.Type.OR;
        } else if ("and".equalsIgnoreCase(operator) || operator.isEmpty()) {
            type = LogicalOperator.Type.AND;
        } else {
            throw new RuleParserException("Unknown logical operator " + operator, null);
        }
        return new LogicalOperator(type, left, right);
    }
}
