/*
 * Stand-in for the two-factor framework's ADSTwoFactorHandler (com.calvodex.ads.fw.authentication.twofactor): the
 * second-factor modes (ADSTFAProviderModes), their mail templates, and the users' enrollments (ADSTFAUserEnrollment:
 * login, mode, enrolled address or secret). Written from its callers in this project.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorHandler {

    private static final String MAIL_MODE = "TFA_MAIL_AUTHENTICATOR";

    private ADSTwoFactorHandler() {
    }

    /**
     * The user's enrollment: IS_ENROLLED, and for an enrolled user PAMMODULE_NAME (the mode) and ATTRIBUTE_VALUE
     * (the enrolled address or secret).
     */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
        JSONObject details = new JSONObject().put("IS_ENROLLED", false);
        DataObject enrollment = DataAccess.get("ADSTFAUserEnrollment", new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_ID"), getLoginId(loginName, domainName), QueryConstants.EQUAL));
        if (enrollment.containsTable("ADSTFAUserEnrollment")) {
            Row row = enrollment.getFirstRow("ADSTFAUserEnrollment");
            details.put("IS_ENROLLED", true).put("PAMMODULE_NAME", row.getString("MODE_NAME")).put("ATTRIBUTE_VALUE", row.getString("ATTRIBUTE_VALUE"));
        }
        return details;
    }

    /**
     * Enrolls the user in the mode with the address or secret he verified, replacing an earlier enrollment.
     */
    public static void enrollUser(String loginName, String domainName, String modeName, String attributeValue) throws Exception {
        Long loginId = getLoginId(loginName, domainName);
        DataAccess.delete(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        Row row = new Row("ADSTFAUserEnrollment");
        row.set("LOGIN_ID", loginId);
        row.set("MODE_NAME", modeName);
        row.set("ATTRIBUTE_VALUE", attributeValue);
        DataObject enrollment = DataAccess.constructDataObject();
        enrollment.addRow(row);
        DataAccess.add(enrollment);
    }

    private static Long getLoginId(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false));
        DataObject login = DataAccess.get("AaaLogin", criteria);
        return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "LOGIN_ID") : null;
    }

    /**
     * The user's enrollment in the mode; see getTwoFactorAuthUserDetails(String, String). An enrollment in another
     * mode answers IS_ENROLLED false.
     */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) throws Exception {
        JSONObject details = getTwoFactorAuthUserDetails(loginName, domainName);
        return modeName.equalsIgnoreCase(details.optString("PAMMODULE_NAME", modeName)) ? details : new JSONObject().put("IS_ENROLLED", false);
    }

    /**
     * The mode's mail templates: SUBJECT and MESSAGE, with the placeholders $userName, $domainName and $secretCode.
     * Only the mail mode has templates; other modes give an empty object.
     */
    public static JSONObject getTwoFactorAuthProperties(String modeName) {
        JSONObject properties = new JSONObject();
        if (MAIL_MODE.equalsIgnoreCase(modeName)) {
            properties.put("SUBJECT", "Verification code to sign in");
            properties.put("MESSAGE", "Dear $userName ($domainName),<br><br>Your verification code is <b>$secretCode</b>.<br><br>If you did not try to sign in, please inform your administrator.");
        }
        return properties;
    }

    /**
     * True when the second factor applies to the user: a mode is on (no per-user exemption is kept here).
     */
    public static boolean isTwoFactorAuthEnabled(String loginName, String domainName) throws DataAccessException {
        return isTwoFactorModeEnabled();
    }

    /**
     * The enabled modes, each as {MODE_ID, MODE_NAME, MODE_DISPLAY_NAME}, in MODE_ID order.
     */
    public static JSONArray getEnabledTwoFactorAuthConfig() throws DataAccessException {
        JSONArray modes = new JSONArray();
        DataObject modesDO = getEnabledModes();
        if (!modesDO.containsTable("ADSTFAProviderModes")) {
            return modes;
        }
        Iterator<Row> rows = modesDO.getRows("ADSTFAProviderModes");
        while (rows.hasNext()) {
            Row row = rows.next();
            String modeName = row.getString("MODE_NAME");
            modes.put(new JSONObject().put("MODE_ID", row.get("MODE_ID")).put("MODE_NAME", modeName).put("MODE_DISPLAY_NAME", getDisplayName(modeName)));
        }
        return modes;
    }

    /**
     * True when at least one mode is enabled.
     */
    public static boolean isTwoFactorModeEnabled() throws DataAccessException {
        return !getEnabledModes().isEmpty();
    }

    private static DataObject getEnabledModes() throws DataAccessException {
        DataObject modesDO = DataAccess.get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        if (modesDO.containsTable("ADSTFAProviderModes")) {
            modesDO.sortRows("ADSTFAProviderModes", new SortColumn[]{new SortColumn(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), true)});
        }
        return modesDO;
    }

    private static String getDisplayName(String modeName) {
        if ("TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
            return "Email Verification";
        } else if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
            return "Google Authenticator";
        } else if ("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
            return "Backup Verification Codes";
        }
        return modeName;
    }
}
