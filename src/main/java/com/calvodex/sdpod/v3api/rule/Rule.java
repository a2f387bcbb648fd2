/*
 * Wraps the root expression of a parsed rule and offers two ways to use it. getAsCriteria walks
 * the tree and asks a RuleConvertor for each leaf, combining the results with and/or into a query
 * criteria. eval checks a record's bean in memory against the same tree. The in-memory checks go
 * through helper methods: valueOf reads dotted fields, matches handles equality (including
 * reference objects and arrays), number parses numbers leniently, and compare orders values while
 * treating non-numbers specially. Builder is the only way to create a Rule.
 */
package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A parsed search rule: one expression tree of conditions joined by AND / OR.
 */
public class Rule {

    private final Expression expression;

    private Rule(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /** The rule as a criteria: each condition converted by the convertor, joined by the logical operators. */
    public Criteria getAsCriteria(RuleConvertor convertor) throws Exception {
        return toCriteria(expression, convertor);
    }

    /**
     * Nodes that are neither conditions nor logical operators yield null.
     */
    private static Criteria toCriteria(Expression expression, RuleConvertor convertor) throws Exception {
        if (expression instanceof ConditionalOperator) {
            return convertor.getCriteria((ConditionalOperator) expression);
        }
        if (expression instanceof LogicalOperator) {
            LogicalOperator operator = (LogicalOperator) expression;
            Criteria left = toCriteria(operator.getLeftOperand(), convertor);
            Criteria right = toCriteria(operator.getRightOperand(), convertor);
            // A side that converts to null is dropped and the other side is kept. If both sides
            // are null, the result is null.
            if (left == null) {
                return right;
            }
            if (right == null) {
                return left;
            }
            return operator.getType() == LogicalOperator.Type.OR ? left.or(right) : left.and(right);
        }
        return null;
    }

    /** Whether the record of the holder (its bean) matches the rule. */
    public boolean eval(EntityDOHolder holder) {
        return eval(expression, holder.getBean());
    }

    private static boolean eval(Expression expression, EntityBeanObject bean) {
        if (expression instanceof LogicalOperator) {
            LogicalOperator operator = (LogicalOperator) expression;
            // Uses short-circuit evaluation: the right operand is not evaluated when the left
            // already decides an OR (true) or an AND (false).
            boolean left = eval(operator.getLeftOperand(), bean);
            if (operator.getType() == LogicalOperator.Type.OR) {
                return left || eval(operator.getRightOperand(), bean);
            }
            return left && eval(operator.getRightOperand(), bean);
        }
        if (!(expression instanceof ConditionalOperator)) {
            // A null expression, which a Builder given no expression produces, makes every record
            // match.
            return true;
        }
        ConditionalOperator condition = (ConditionalOperator) expression;
        String field = ((Variable) condition.getLeftOperand()).getName();
        Object expected = ((BaseType) condition.getRightOperand()).getValue();
        Object actual = valueOf(bean, field);
        List<Object> expectedValues = new ArrayList<>();
        // An array value is expanded into its items; any other value, null included, becomes a
        // one-element list. For example, values [1, 2] give two candidates.
        if (expected instanceof JSONArray) {
            for (Object item : (JSONArray) expected) {
                expectedValues.add(item);
            }
        } else {
            expectedValues.add(expected);
        }
        switch (condition.getCondition()) {
            case IS:
            case IN:
                return matchesAny(actual, expectedValues);
            case IS_NOT:
            case NOTIN:
                return !matchesAny(actual, expectedValues);
            case LIKE:
            case CONTAINS:
                return text(actual) != null && text(expected) != null && text(actual).toLowerCase().contains(text(expected).toLowerCase());
            case NOTLIKE:
                return text(actual) == null || text(expected) == null || !text(actual).toLowerCase().contains(text(expected).toLowerCase());
            case SW:
                return text(actual) != null && text(expected) != null && text(actual).toLowerCase().startsWith(text(expected).toLowerCase());
            case EW:
                return text(actual) != null && text(expected) != null && text(actual).toLowerCase().endsWith(text(expected).toLowerCase());
            case GT:
                return compare(actual, expected) > 0;
            case GTE:
                return compare(actual, expected) >= 0;
            case LT:
                // compare returns -1 whenever actual is not a number. Without this extra check, a
                // missing or text value would count as "lesser than". GT and GTE do not add the
                // check, because -1 already makes them false.
                return compare(actual, expected) < 0 && number(actual) != null;
            case LTE:
                return compare(actual, expected) <= 0 && number(actual) != null;
            case BETWEEN:
                // Both ends are inclusive and exactly two values are required. For example, with
                // values [10, 20], an actual of 20 matches, 21 does not, and a single-value list
                // never matches.
                return expectedValues.size() == 2 && number(actual) != null && compare(actual, expectedValues.get(0)) >= 0 && compare(actual, expectedValues.get(1)) <= 0;
            case NOT_BETWEEN:
                // This is the exact negation of BETWEEN, so a non-numeric actual or a value count
                // other than two counts as a match.
                return !(expectedValues.size() == 2 && number(actual) != null && compare(actual, expectedValues.get(0)) >= 0 && compare(actual, expectedValues.get(1)) <= 0);
            default:
                return false;
        }
    }

    /** The value of a (dotted) field of the bean; a reference is followed through its JSON. */
    private static Object valueOf(JSONObject bean, String field) {
        // Follows the dotted path one key at a time. For example, "status.name" reads bean.status
        // and then its name. The result is null as soon as a step is not a JSON object or the key
        // is absent.
        Object value = bean;
        for (String part : field.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(part);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static boolean matchesAny(Object actual, List<Object> expectedValues) {
        for (Object expected : expectedValues) {
            // JSON null items inside an array value are treated as Java null, so they match a
            // missing field.
            if (matches(actual, expected == JSONObject.NULL ? null : expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object actual, Object expected) {
        // For a multi-valued field, the field matches when any one of its items matches.
        if (actual instanceof JSONArray) {
            for (Object item : (JSONArray) actual) {
                if (matches(item, expected)) {
                    return true;
                }
            }
            return false;
        }
        // Two nulls match each other; a null on only one side never matches.
        if (actual == null || expected == null) {
            return actual == null && expected == null;
        }
        if (actual instanceof JSONObject) {
            JSONObject reference = (JSONObject) actual;
            // Reference objects are compared by id when the expected value, or its "id", is
            // numeric, and by name otherwise. For example, actual {"id": 5, "name": "Open"}
            // matches both "5" and "open".
            Object key = expected instanceof JSONObject ? ((JSONObject) expected).opt("id") : expected;
            if (number(key) != null && reference.has("id")) {
                return compare(reference.get("id"), key) == 0;
            }
            String name = expected instanceof JSONObject ? ((JSONObject) expected).optString("name", null) : text(expected);
            // When the reference has no name, its "value" is compared instead. Name comparison
            // ignores case.
            return name != null && name.equalsIgnoreCase(reference.optString("name", reference.optString("value", null)));
        }
        if (number(actual) != null && number(expected) != null) {
            // Numbers are compared by value through BigDecimal.compareTo, so "10" matches 10.0.
            return compare(actual, expected) == 0;
        }
        return text(actual).equalsIgnoreCase(text(expected));
    }

    private static String text(Object value) {
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static BigDecimal number(Object value) {
        // An object that has a "value" key is compared by that value.
        if (value instanceof JSONObject && ((JSONObject) value).has("value")) {
            value = ((JSONObject) value).get("value");
        }
        try {
            // Any value whose text is not a valid decimal gives null rather than an exception.
            return value == null || value == JSONObject.NULL ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static int compare(Object actual, Object expected) {
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        // When either side is not a number, actual counts as smaller if it is the one that is not
        // a number (even when both are not), and larger otherwise.
        if (left == null || right == null) {
            return left == null ? -1 : 1;
        }
        return left.compareTo(right);
    }

    public static class Builder {

        private Expression expression;

        public Builder withExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        /**
         * Builds the rule even when no expression was set; such a rule converts to a null criteria
         * and matches every record in eval.
         */
        public Rule build() {
            return new Rule(expression);
        }
    }
}
