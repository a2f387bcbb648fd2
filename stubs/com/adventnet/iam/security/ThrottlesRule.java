/*
 * Stand-in for the security framework's set of throttles of one URL rule (reached from
 * IAMSecurityException.getURLAccessInfo().getThrottlesRule()). Written from its callers in this project.
 */
package com.adventnet.iam.security;

import java.util.TreeMap;

public class ThrottlesRule {

    private final TreeMap<Long, ThrottleRule> throttleRuleMap = new TreeMap<>();

    ThrottlesRule(ThrottleRule rule) {
        throttleRuleMap.put(rule.getDuration(), rule);
    }

    /**
     * The throttles by duration in milliseconds, shortest first.
     */
    public TreeMap<Long, ThrottleRule> getThrottleRuleMap() {
        return new TreeMap<>(throttleRuleMap);
    }
}
