package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds user-facing failures from message keys and records failures on an API form.
 */
public class MessageUtil {

    private static final Logger LOGGER = Logger.getLogger(MessageUtil.class.getName());

    private static MessageUtil instance = null;

    public static synchronized MessageUtil getInstance() {
        if (instance == null) {
            instance = new MessageUtil();
        }
        return instance;
    }

    /**
     * A ServiceDeskException whose message is the text of the key in the message bundle.
     */
    public ServiceDeskException constructSDException(String i18nKey) {
        return new ServiceDeskException(new SDResourceBundle(Locale.getDefault()).getString(i18nKey));
    }

    /**
     * Records the failure as the form's response status: the message of a ServiceDeskException as it is, any other
     * exception as a general failure.
     */
    public void handleServiceDeskException(SDPAPIForm form, Exception e) {
        String message;
        if (e instanceof ServiceDeskException) {
            message = e.getMessage();
        } else {
            LOGGER.log(Level.SEVERE, "Error while processing the API request", e);
            message = new SDResourceBundle(Locale.getDefault()).getString("sdp.api.errormessage.internal");
        }
        JSONObject messageJson = new JSONObject();
        messageJson.put("status_code", APICodes.FAILURE_CODE);
        messageJson.put("type", "failed");
        messageJson.put("message", message);
        JSONObject status = new JSONObject();
        status.put("status_code", APICodes.FAILURE_CODE);
        status.put("status", "failed");
        status.put("messages", new JSONArray().put(messageJson));
        form.setResponseStatus(status);
    }
}
