package com.adventnet.servicedesk.util;

/**
 * The browser and the operating system named by a User-Agent header, for example "Chrome" and "Windows" for a
 * desktop Chrome; null for what the header does not name.
 */
public class UserAgentReader {

    private static final String[][] BROWSERS = {
        {"Edg", "Edge"}, {"OPR", "Opera"}, {"Opera", "Opera"}, {"Firefox", "Firefox"}, {"Chrome", "Chrome"},
        {"Safari", "Safari"}, {"MSIE", "Internet Explorer"}, {"Trident", "Internet Explorer"}, {"PostmanRuntime", "Postman"}
    };

    private static final String[][] SYSTEMS = {
        {"Windows", "Windows"}, {"Android", "Android"}, {"iPhone", "iOS"}, {"iPad", "iOS"}, {"Mac OS", "Mac OS"},
        {"CrOS", "Chrome OS"}, {"Linux", "Linux"}
    };

    private final String userAgent;

    public UserAgentReader(String userAgent) {
        this.userAgent = userAgent == null ? "" : userAgent;
    }

    public String getBrowserName() {
        return find(BROWSERS);
    }

    public String getBrowserOperatingSystem() {
        return find(SYSTEMS);
    }

    private String find(String[][] names) {
        for (String[] name : names) {
            if (userAgent.contains(name[0])) {
                return name[1];
            }
        }
        return null;
    }
}
