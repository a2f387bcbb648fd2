package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.QueryConstants;

/**
 * The conditions a search rule may use: the key written in the criteria JSON ("condition") and the query comparator.
 */
public class Operation {

    public enum Conditions {
        IS("is", QueryConstants.EQUAL),
        IS_NOT("is not", QueryConstants.NOT_EQUAL),
        IN("in", QueryConstants.IN),
        NOTIN("not in", QueryConstants.NOT_IN),
        LIKE("like", QueryConstants.LIKE),
        NOTLIKE("not like", QueryConstants.NOT_LIKE),
        CONTAINS("contains", QueryConstants.CONTAINS),
        SW("starts with", QueryConstants.STARTS_WITH),
        EW("ends with", QueryConstants.ENDS_WITH),
        GT("greater than", QueryConstants.GREATER_THAN),
        GTE("greater or equal", QueryConstants.GREATER_EQUAL),
        LT("lesser than", QueryConstants.LESS_THAN),
        LTE("lesser or equal", QueryConstants.LESS_EQUAL),
        BETWEEN("between", QueryConstants.BETWEEN),
        NOT_BETWEEN("not between", QueryConstants.BETWEEN);

        private final String key;
        private final int comparator;

        Conditions(String key, int comparator) {
            this.key = key;
            this.comparator = comparator;
        }

        public String getKey() {
            return key;
        }

        /** The comparator of the query model; NOT_BETWEEN shares BETWEEN's and is negated by the caller. */
        public int getComparator() {
            return comparator;
        }

        /** The condition for a key (case-insensitive), null when there is none. */
        public static Conditions getCondition(String key) {
            for (Conditions condition : values()) {
                if (condition.key.equalsIgnoreCase(key)) {
                    return condition;
                }
            }
            return null;
        }

        /** The condition for a comparator (the first one using it), null when there is none. */
        public static Conditions getConditionForComparator(int comparator) {
            for (Conditions condition : values()) {
                if (condition.comparator == comparator) {
                    return condition;
                }
            }
            return null;
        }
    }
}
