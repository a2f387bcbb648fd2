/*
 * Stand-in for the analytics integration framework's constants: per module (API name), the reference fields whose
 * referenced record is exported with the module's rows, and the user fields exported with the user's e-mail
 * address. The framework's own lists are not part of this build, so both are empty: no extra columns.
 */
package com.calvodex.zrmeinteg.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZRMEHandlerConstant {

    public static final Map<String, List<String>> INCLUDE_REFER_FORRAPIBASED = new HashMap<>();

    public static final Map<String, List<String>> EMAILIDINCLUDEFIELDS = new HashMap<>();

    private ZRMEHandlerConstant() {
    }
}
