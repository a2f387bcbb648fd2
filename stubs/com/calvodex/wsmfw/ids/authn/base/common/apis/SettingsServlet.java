/*
 * Stand-in for the MFA framework's settings endpoint (/ids-authn/v1/settings): hands the access-rule settings
 * requests of a signed-in administrator to the SettingsAPI implementation the framework loads by class name (init
 * parameter settings.api.class, the application's MFAConfigAuditImpl, through its getInstance()). GET lists the
 * settings; POST (parameter input_data, the update's JSON) updates them. Written from its callers in this project.
 */
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SettingsServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(SettingsServlet.class.getName());

    private SettingsAPI settingsAPI;

    @Override
    public void init() throws ServletException {
        try {
            settingsAPI = (SettingsAPI) Class.forName(getInitParameter("settings.api.class")).getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            throw new ServletException("Settings API could not be loaded", e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject result;
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if ("GET".equals(request.getMethod())) {
                result = settingsAPI.getAccessRuleSettings(new JSONObject());
            } else if ("POST".equals(request.getMethod())) {
                result = settingsAPI.updateAccessRuleSettings(new JSONObject(request.getParameter("input_data")));
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Access rule settings failed", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result = new JSONObject().put("status", "failure");
        }
        response.setContentType("application/json");
        response.getWriter().write(result.toString());
    }
}
