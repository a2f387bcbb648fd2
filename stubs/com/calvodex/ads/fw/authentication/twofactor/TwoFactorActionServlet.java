/*
 * Stand-in for the two-factor framework's sign-in servlet (SDTFAUtil.adsAuthenticatorServletURL,
 * /RestAPI/TwoFactorAction): password sign-in through PAM, then the e-mail second factor through the mail
 * authenticator the framework loads by class name (init parameter TFA_MAIL_AUTHENTICATOR, the application's
 * SDMailAuthenticator), the verified address kept as the user's enrollment, and the signed-in session (its
 * Credential and JSESSIONIDSSO). Other second-factor modes are not rebuilt: with only those on, sign-in is refused. Written from its callers in this project.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorActionServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(TwoFactorActionServlet.class.getName());
    private static final String MAIL_MODE = "TFA_MAIL_AUTHENTICATOR";

    private ADSMailAuthenticator mailAuthenticator;

    @Override
    public void init() throws ServletException {
        try {
            mailAuthenticator = (ADSMailAuthenticator) Class.forName(getInitParameter(MAIL_MODE)).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ServletException("Mail authenticator could not be loaded", e);
        }
    }

    /**
     * action=login (username, password, domainName): signs in, or with the mail mode on answers the authenticator's
     * enrollment details (an enrolled user has just been mailed a code); action=send_code (mail_id): mails a code;
     * action=verify (code): signs in with the code mailed last.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession();
        JSONObject result;
        try {
            String action = String.valueOf(request.getParameter("action"));
            if ("login".equals(action)) {
                String loginName = request.getParameter("username");
                String domainName = request.getParameter(PAM.DOMAINNAME) == null ? "-" : request.getParameter(PAM.DOMAINNAME);
                PAM.login(loginName, request.getParameter("password"), "System", request);
                if (!ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName)) {
                    result = signIn(session, loginName, domainName);
                } else if (!isMailModeEnabled()) {
                    throw new LoginException("No second-factor mode of this sign-in is enabled");
                } else {
                    session.setAttribute("TFA_LOGIN_NAME", loginName);
                    session.setAttribute("TFA_DOMAIN_NAME", domainName);
                    result = mailAuthenticator.getEnrollmentDetails(request).put("TFA_REQUIRED", true);
                    session.setAttribute("TFA_MAIL_ID", result.optString("MAIL_ID", null));
                }
            } else if ("send_code".equals(action) && session.getAttribute("TFA_LOGIN_NAME") != null) {
                result = mailAuthenticator.sendSecretCode(request, response, request.getParameter("mail_id"));
                session.setAttribute("TFA_MAIL_ID", result.optString("MAIL_ID", null));
            } else if ("verify".equals(action) && session.getAttribute("TFA_LOGIN_NAME") != null) {
                String loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                String domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
                if (!mailAuthenticator.verifyKey(loginName, domainName, request.getParameter("code"), MAIL_MODE)) {
                    throw new LoginException("Wrong verification code");
                }
                if (!ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName).optBoolean("IS_ENROLLED")) {
                    ADSTwoFactorHandler.enrollUser(loginName, domainName, MAIL_MODE, (String) session.getAttribute("TFA_MAIL_ID"));
                }
                result = signIn(session, loginName, domainName);
            } else {
                throw new LoginException("Sign in first");
            }
        } catch (LoginException e) {
            LOGGER.log(Level.INFO, "Sign-in refused: {0}", e.getMessage());
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            result = new JSONObject().put("IS_SUCCESS", false).put("MESSAGE", e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Sign-in failed", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result = new JSONObject().put("IS_SUCCESS", false);
        }
        response.setContentType("application/json");
        response.getWriter().write(result.toString());
    }

    private static boolean isMailModeEnabled() throws Exception {
        JSONArray modes = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
        for (int i = 0; i < modes.length(); i++) {
            if (MAIL_MODE.equals(modes.getJSONObject(i).getString("MODE_NAME"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject signIn(HttpSession session, String loginName, String domainName) throws Exception {
        session.removeAttribute("TFA_LOGIN_NAME");
        session.removeAttribute("TFA_DOMAIN_NAME");
        session.removeAttribute("TFA_MAIL_ID");
        session.setAttribute("com.adventnet.authentication.Credential", new Credential(AuthUtil.getUserId(loginName, domainName)));
        session.setAttribute("JSESSIONIDSSO", session.getId());
        return new JSONObject().put("IS_SUCCESS", true);
    }
}
