package com.calvodex.servicedesk.framework.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request of an API call on the module-executor path, with its body read as text.
 */
public class SDHttpRequestWrapper extends HttpServletRequestWrapper {

    private String payload;
    private boolean payloadRead = false;

    public SDHttpRequestWrapper(HttpServletRequest request, SDPAPIForm form) {
        super(request);
    }

    /**
     * The request body as text; null for form posts (their body holds the parameters) and for requests without a
     * body. The body is read once.
     */
    public String getPayloadString() throws IOException {
        if (!payloadRead) {
            payloadRead = true;
            String contentType = getContentType();
            if (contentType != null && (contentType.startsWith("application/x-www-form-urlencoded") || contentType.startsWith("multipart/"))) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = getReader();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
            }
            payload = body.length() == 0 ? null : body.toString();
        }
        return payload;
    }

    /**
     * The file-system path of a path inside the web application.
     */
    @Override
    public String getRealPath(String path) {
        return getServletContext().getRealPath(path);
    }
}
