/*
 * Stand-in for the security framework's record of a URL access that a throttle refused (reached from
 * IAMSecurityException.getURLAccessInfo()). Written from its callers in this project.
 */
package com.adventnet.iam.security;

public class URLAccessInfo {

    private final ThrottlesRule throttlesRule;

    URLAccessInfo(ThrottlesRule throttlesRule) {
        this.throttlesRule = throttlesRule;
    }

    /**
     * The throttles of the URL rule that was accessed.
     */
    public ThrottlesRule getThrottlesRule() {
        return throttlesRule;
    }
}
