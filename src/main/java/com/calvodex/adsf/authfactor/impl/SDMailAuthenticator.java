/*
 * Sends and records one-time verification codes by email for the mail second factor, built on the
 * inherited ADSMailAuthenticator. Both instance methods find the user the same way: an
 * ADS_SESSION_LOGIN_ID session attribute marks self-enrollment by a logged-in user, and otherwise
 * the TFA_LOGIN_NAME and TFA_DOMAIN_NAME session attributes name the user. They then pick the
 * target address and call the static sentCodeToMail, which builds the mail from the configured
 * templates and returns the generated code. The instance methods pass that code to the inherited
 * putKey. Both swallow exceptions, log them at INFO and return whatever keys were filled so far.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class SDMailAuthenticator extends ADSMailAuthenticator {
    private static Logger logger = Logger.getLogger(SDMailAuthenticator.class.getName());

    /**
     * Builds the JSON the enrollment or login screen needs; a failure anywhere leaves details
     * partly filled or empty rather than throwing.
     */
    public JSONObject getEnrollmentDetails(final HttpServletRequest request) throws Exception {
        final JSONObject details = new JSONObject();
        try {

            final HttpSession session = request.getSession();
            boolean isSelfEnrollment = false;
            String loginName = null;
            String domainName = null;
            String mailId = "";

            if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
                // This branch takes the login id from ServiceDeskUtil, not from the session
                // attribute it just tested, unlike sendSecretCode.
                final Long loginId = ServiceDeskUtil.getInstance().getLoginId();
                final Properties prop = CommonUtil.getUserDetails(loginId);
                loginName = prop.getProperty("NAME");
                domainName = prop.getProperty("DOMAINNAME");
                isSelfEnrollment = true;
            } else {
                loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }

            final JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR");
            String key = new String();

            // The three outcomes are: an enrolled user gets a code mailed at once, an unenrolled
            // user gets their primary address as AUTH_SECRET_KEY, and a self-enrolling user gets
            // mailId and the IS_SELF_ENROLLMENT flag.
            if (!isSelfEnrollment) {
                if (userDetails.optBoolean("IS_ENROLLED")) {
                    key = userDetails.getString("ATTRIBUTE_VALUE");
                    details.put("AUTH_SECRET_KEY", key);
                    // The stored ATTRIBUTE_VALUE serves as the destination address here, and the
                    // returned CONFIRM_CODE then replaces key.
                    final JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", key);
                    key = mailJson.getString("CONFIRM_CODE");
                    final Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
                    details.put("IS_SUCCESS", isSuccess);
                    details.put("MESSAGE", mailJson.get("MESSAGE"));
                    details.put("MAIL_ID", mailJson.get("MAIL_ID"));
                    // The code is passed to putKey even when sending failed; in that case
                    // sentCodeToMail returns CONFIRM_CODE as an empty string.
                    putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
                } else {
                    final Long userId = AuthUtil.getUserId(loginName, domainName);
                    final String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                    details.put("AUTH_SECRET_KEY", email);
                }
            } else {
                details.put("AUTH_SECRET_KEY", mailId);
                details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
            }

        } catch (final Exception e) {
            SDMailAuthenticator.logger.log(Level.INFO, "", e);
        }
        return details;
    }

    /**
     * Sends a code to mailId after checking that the address is acceptable for this user, and
     * returns IS_SUCCESS, MESSAGE and MAIL_ID. An early refusal returns only IS_SUCCESS and maybe
     * MESSAGE.
     */
    public JSONObject sendSecretCode(final HttpServletRequest request, final HttpServletResponse response, String mailId) {
        final JSONObject details = new JSONObject();
        try {
            final HttpSession session = request.getSession();
            String loginName = null;
            String domainName = null;

            boolean isSelfEnrollment = false;
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
                final Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
                final Properties prop = CommonUtil.getUserDetails(loginId);
                loginName = prop.getProperty("NAME");
                domainName = prop.getProperty("DOMAINNAME");
                isSelfEnrollment = true;
            } else {
                loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }

            // The mode-less overload is used here, so PAMMODULE_NAME tells which factor the user
            // enrolled with.
            final JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
            if (!isSelfEnrollment) {
                if (userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")) {
                    // A user enrolled in another factor gets IS_SUCCESS false with no message and
                    // no mail.
                    if (!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
                        details.put("IS_SUCCESS", false);
                        return details;
                    }
                    // For an enrolled user the caller's mailId is ignored and the stored address
                    // is used.
                    mailId = userDetails.getString("ATTRIBUTE_VALUE");
                } else {
                    // The product parameter defaults to "true"; any other stored value skips the
                    // address check and mails the caller's mailId as given.
                    if ("true".equals(CommonUtil.getProductParamValue("USE_PRIMARY_EMAIL_IN_ENROLLMENT", "true"))) {
                        final Long userId = AuthUtil.getUserId(loginName, domainName);
                        final String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                        // Setting MODULE_NAME here lets sentCodeToMail choose the enrollment
                        // subject and message.
                        if (!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName) && MFAConfigurationUtil.isTFAForAdminConfigurationEnabled(userId)) {
                            request.setAttribute("MODULE_NAME", "ENROLLMENT");
                        }
                        if (!Objects.equals(mailId, email)) {
                            details.put("IS_SUCCESS", false);
                            final ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                            details.put("MESSAGE", bnd.getString("tfa.email.not.same"));
                            return details;
                        }
                    }
                }
            } else {
                // A self-enrolling caller who gives no address is mailed at their primary email.
                if (mailId == null) {
                    final Long userId = AuthUtil.getUserId(loginName, domainName);
                    mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                }
            }
            final JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", mailId);
            final String key = mailJson.getString("CONFIRM_CODE");
            details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
            details.put("MESSAGE", mailJson.get("MESSAGE"));
            details.put("MAIL_ID", mailJson.get("MAIL_ID"));
            putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
        } catch (final Exception e) {
            SDMailAuthenticator.logger.log(Level.INFO, "", e);
        }
        return details;
    }

    /**
     * Returns a JSON object with MESSAGE, IS_SUCCESS, MAIL_ID and CONFIRM_CODE. A send failure
     * inside the try does not throw, but a failure to load the resource bundle does, since that
     * lookup runs before the try.
     */
    public static JSONObject sentCodeToMail(final HttpServletRequest request, final String loginName,
            final String domainName, final String modeName, final String mailId) throws Exception {
        final JSONObject json = new JSONObject();
        final ResourceBundle rb = ResourcesUtil.getInstance().getResourceBundle(request);
        try {
            // The flag is set for the mail send below and reset to "false" in the finally block,
            // so it does not stay set on this thread.
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            final String ranNumber = generateVerificationCode();
            String mailParamSuffix = "";
            final JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
            // The enrollment templates are used only when both SUBJECT_ENROLLMENT and
            // MESSAGE_ENROLLMENT exist. The sensitive-resources suffix has no such check, so a
            // missing key makes getString throw, which ends in the generic failure message.
            if (("ENROLLMENT").equalsIgnoreCase((String) request.getAttribute("MODULE_NAME")) &&
                    tfaProperties.has("SUBJECT_ENROLLMENT") && tfaProperties.has("MESSAGE_ENROLLMENT")) {
                mailParamSuffix = "_ENROLLMENT";
            } else if (MFAMigrationHandler.isMFAEnabled() && ("SensitiveResources").equalsIgnoreCase((String) request.getAttribute("MODULE_NAME"))) {
                mailParamSuffix = "_SENSITIVE_RESOURCES";
            }
            final String mailSub =  tfaProperties.getString("SUBJECT" + mailParamSuffix);
            String mailMessage = tfaProperties.getString("MESSAGE" + mailParamSuffix);
            // The user and domain names pass through IAMEncoder.encodeHTML because the body is
            // sent as text/html. quoteReplacement stops a "$" or "\" in any value from being read
            // as a group reference.
            mailMessage = RegExUtils.replaceAll(mailMessage, "\\$userName" , Matcher.quoteReplacement(IAMEncoder.encodeHTML(loginName)));
            mailMessage = RegExUtils.replaceAll(mailMessage, "\\$secretCode" , Matcher.quoteReplacement(ranNumber));
            mailMessage = RegExUtils.replaceAll(mailMessage, "\\$domainName" , Matcher.quoteReplacement(IAMEncoder.encodeHTML(domainName)));
            // The null check runs after the templates are built, so a null address ends in the
            // catch with the tfa.email.not.configured.info message.
            if(mailId == null){
                throw new Exception("Email Address should not be null or empty");
            }
            final OutgoingMailBuilder builder = new OutgoingMailBuilder();
            final OutgoingMail outgoingMail = builder.setToAddress(mailId).setTitle(mailSub).setDescription(mailMessage)
                    .setContentType("text/html").setSensitiveEmail(true).build();
            NotificationFactory.getInstance().sendMail(outgoingMail);
            json.put("MESSAGE", rb.getString("ads.login.twofactor.email_code_sent_successfully"));
            json.put("IS_SUCCESS", Boolean.TRUE);
            json.put("MAIL_ID", mailId);
            json.put("CONFIRM_CODE", ranNumber);
        } catch (final Exception e) {
            if(mailId == null){
                json.put("MESSAGE", rb.getString("tfa.email.not.configured.info"));
            }else {
                json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
            }
            json.put("IS_SUCCESS", Boolean.FALSE);
            json.put("MAIL_ID", mailId == null ? "" : mailId);
            json.put("CONFIRM_CODE", "");
            SDMailAuthenticator.logger.log(Level.INFO, "", e);
            return json;
        } finally {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
        }
        return json;
    }
}
