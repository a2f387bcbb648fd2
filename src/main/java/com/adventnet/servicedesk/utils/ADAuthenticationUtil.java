package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.AuthenticationUtil;

/**
 * Active Directory sign-in settings.
 */
public class ADAuthenticationUtil {

    private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

    private ADAuthenticationUtil() {
    }

    public static ADAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True when sign-in through Active Directory is on: its login module (SDRelationalLoginModule) is in the
     * configured list (SDPamConf).
     */
    public boolean isADAuthenticationEnabled() {
        return AuthenticationUtil.isAdAuthEnabled();
    }
}
