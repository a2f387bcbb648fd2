package com.calvodex.servicedesk.setup.util;

import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The outgoing proxy settings. This fragment has no proxy settings page and stores none: the server connects
 * directly, and the settings read are empty (no saved id, no host).
 */
public class ProxySettingsUtil {

    private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

    private ProxySettingsUtil() {
    }

    public static ProxySettingsUtil getInstance() {
        return INSTANCE;
    }

    public ProxySettingsForm getProxyDetails() throws Exception {
        return new ProxySettingsForm();
    }
}
