package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Texts of the v3 API in the language of the current request.
 */
public class SDResourceBundle {

    private SDResourceBundle() {
    }

    /**
     * The text of the message key in the current request's language; the key itself when the bundle has none
     * (messages that are already text pass through unchanged).
     */
    public static String getI18nMsg(String key) {
        return SDPAPIUtil.getI18NString(key);
    }
}
