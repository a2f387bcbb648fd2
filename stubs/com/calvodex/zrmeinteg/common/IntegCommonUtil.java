/*
 * Stand-in for the analytics integration framework's common helpers: text clean-up for names sent to the analytics
 * server, and outgoing HTTP calls, handed to the product's own HTTP helper (CommonUtil.getResponseObject).
 */
package com.calvodex.zrmeinteg.common;

import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.HashMap;

public class IntegCommonUtil {

    private static final IntegCommonUtil INSTANCE = new IntegCommonUtil();

    private IntegCommonUtil() {
    }

    public static IntegCommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The text with every double quote turned into a single quote (column names are quoted with double quotes in
     * the analytics server's SQL); null stays null.
     */
    public String replaceDoubleQuoteToSingleQuote(String text) {
        return text == null ? null : text.replace('"', '\'');
    }

    /**
     * Sends the HTTP request the map describes (url, requestType, content, headers, ...) and returns the reply body.
     */
    public Object getResponseObject(HashMap requestObj) throws Exception {
        return CommonUtil.getInstance().getResponseObject(requestObj);
    }
}
