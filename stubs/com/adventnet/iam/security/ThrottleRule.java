/*
 * Stand-in for the security framework's ThrottleRule (com.adventnet.iam.security): at most a threshold of requests
 * within a duration. Written from its callers in this project.
 */
package com.adventnet.iam.security;

public class ThrottleRule {

    private final int threshold;
    private final long duration;

    ThrottleRule(int threshold, long duration) {
        this.threshold = threshold;
        this.duration = duration;
    }

    /**
     * The number of requests allowed within the duration.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * The duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }
}
