/*
 * Stand-in for the MFA framework's SettingsHandler (com.calvodex.wsmfw.ids.authn.base.common.handlers): the
 * registry of sensitive resources an endpoint access rule can protect. Written from its callers in this project;
 * the registry holds the actions the application names.
 */
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SettingsHandler {

    /**
     * The sensitive actions, in listing order.
     */
    static final Set<String> SENSITIVE_ACTIONS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "Security_Settings", "Password_Policy", "field_form_rules", "loadbalancer_appservers", "custom_functions_tfa",
            "app_service_actions", "custom_menus", "integration_key_decrypt", "adv_settings_tfa", "mail_server_settings",
            "schedule_report", "domain_details", "ldap_domain", "cxportal_link_action", "account_login_web_url_tfa",
            "account_delete_archive_tfa", "saveTwoFactorModeConfig", "saveAdminConfigTFA", "deleteEnrolledUsers")));

    private SettingsHandler() {
    }

    /**
     * True when the resource is a sensitive action ("action") or a permission of one ("action.permission", the
     * permission a non-empty word). With permissionRequired, only the second form is accepted.
     */
    public static boolean isValidResource(String resource, boolean permissionRequired) {
        if (resource == null) {
            return false;
        }
        String[] parts = resource.split("\\.", -1);
        if (!SENSITIVE_ACTIONS.contains(parts[0])) {
            return false;
        }
        if (parts.length == 1) {
            return !permissionRequired;
        }
        return parts.length == 2 && parts[1].matches("\\w+");
    }

    /**
     * The sensitive actions, in listing order.
     */
    public static Set<String> getSensitiveActions() {
        return SENSITIVE_ACTIONS;
    }
}
