/*
 * Stand-in for the security framework's lock put on a caller that went beyond a throttle (reached from
 * IAMSecurityException.getAccessInfoLock()). Written from its callers in this project.
 */
package com.adventnet.iam.security;

public class AccessInfoLock {

    private final Long violatedTimeInMillis;

    AccessInfoLock(Long violatedTimeInMillis) {
        this.violatedTimeInMillis = violatedTimeInMillis;
    }

    /**
     * When the caller went beyond the throttle (the start of the lock), in milliseconds since the epoch.
     */
    public Long getViolatedTimeInMillis() {
        return violatedTimeInMillis;
    }
}
