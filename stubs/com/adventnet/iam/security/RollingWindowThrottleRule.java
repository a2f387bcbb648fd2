/*
 * Stand-in for the security framework's RollingWindowThrottleRule (com.adventnet.iam.security): a throttle over the
 * last <duration> milliseconds; the request that goes beyond the threshold locks the caller out for the lock period.
 * Written from its callers in this project. The counts live in memory, per rule and caller.
 */
package com.adventnet.iam.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RollingWindowThrottleRule extends ThrottleRule {

    private final long lockPeriod;
    private final Map<String, Deque<Long>> requestTimes = new HashMap<>();
    private final Map<String, Long> lockedSince = new HashMap<>();

    RollingWindowThrottleRule(int threshold, long duration, long lockPeriod) {
        super(threshold, duration);
        this.lockPeriod = lockPeriod;
    }

    /**
     * How long, in milliseconds, a caller stays locked out after going beyond the threshold.
     */
    public Long getLockPeriod() {
        return lockPeriod;
    }

    /**
     * Counts one request of the caller at the given time. Returns null when it is allowed, otherwise the time at
     * which the caller went beyond the threshold (the start of the lock).
     */
    synchronized Long hit(String caller, long now) {
        Long lockStart = lockedSince.get(caller);
        if (lockStart != null) {
            if (lockStart + lockPeriod > now) {
                return lockStart;
            }
            lockedSince.remove(caller);
            requestTimes.remove(caller);
        }
        Deque<Long> times = requestTimes.computeIfAbsent(caller, key -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - getDuration()) {
            times.pollFirst();
        }
        if (times.size() >= getThreshold()) {
            lockedSince.put(caller, now);
            return now;
        }
        times.addLast(now);
        return null;
    }
}
