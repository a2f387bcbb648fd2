package com.calvodex.servicedesk.perf.servlet;

/**
 * The admin pages of the performance and health settings. Their logging goes under this class's name
 * (PerformanceUtil logs there too); the pages themselves are not part of this build.
 */
public class ConfigurePerformance {

    private ConfigurePerformance() {
    }
}
