package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the module-executor API path: the executor lists and file answers.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    private static SDPAPIUtil instance = null;
    private final Map<String, Map<String, String>> classNamesMaps = new ConcurrentHashMap<>();

    public static synchronized SDPAPIUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIUtil();
        }
        return instance;
    }

    /**
     * The "<module>_<operation>" (or module) to class-name entries of a properties file in the server's conf
     * directory, read once per file; empty when the file is absent. The key names what the caller looks up and is
     * only logged.
     */
    public Map<String, String> getModuleClassNamesMap(String key, String propertiesFile) {
        return classNamesMaps.computeIfAbsent(propertiesFile, file -> {
            File confFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + file);
            if (!confFile.isFile()) {
                LOGGER.log(Level.FINE, "{0} is absent; no entries for {1}", new Object[]{confFile, key});
                return Collections.emptyMap();
            }
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(confFile)) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Could not read " + confFile, e);
                return Collections.emptyMap();
            }
            Map<String, String> classNames = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                classNames.put(name, properties.getProperty(name).trim());
            }
            return Collections.unmodifiableMap(classNames);
        });
    }

    /**
     * Sends the file as a download named fileName, with the given content type (application/octet-stream when
     * null).
     */
    public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName, String contentType) throws IOException {
        File file = new File(filePath);
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        response.setContentLengthLong(file.length());
        try (OutputStream out = response.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * As the five-argument form, for a file released under the given authentication id (logged with the
     * download).
     */
    public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName, String contentType, Long authenticationID) throws IOException {
        LOGGER.log(Level.INFO, "Sending {0} for authentication id {1}", new Object[]{fileName, authenticationID});
        sendAttachement(filePath, request, response, fileName, contentType);
    }

    /**
     * Whether the user may use the mobile app: TRUE for a technician of any helpdesk; for a requester, whether
     * requesters may use the mobile apps (AuthenticationUtil.isApiAllowedForRequester()). Throws
     * "You don't have access to any instance." when the user belongs to no helpdesk.
     */
    public Boolean canRequesterAccessMobileApp(Long userId) throws Exception {
        if (MDHSettings.getInstance().getUserDefaultHelpdesk(userId, null) == null) {
            throw new Exception("You don't have access to any instance.");
        }
        if (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId)) {
            return Boolean.TRUE;
        }
        return AuthenticationUtil.isApiAllowedForRequester();
    }

    /**
     * The user id of the login name in the domain (null for a login without a domain), or null when there is no
     * such login. The account (MSP edition) does not narrow the search in this edition.
     */
    public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception {
        return AuthUtil.getUserId(loginName, domainName);
    }
}
