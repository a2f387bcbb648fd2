package com.calvodex.sdpod.v3api.utils;

/**
 * Small value checks of the v3 API.
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * True when the value is the boolean true (a Boolean, or the text "true" in any case).
     */
    public static boolean isValidBoolean(Object value) {
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }
}
