package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP proxy the product reaches outside hosts through, as configured in NetworkProxyDetails.
 */
public class HttpClientUtil {

    private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());

    private HttpClientUtil() {
    }

    /**
     * The configured proxy: keys proxyHost, proxyPort, proxyUsername and proxyPassword. Every
     * value is non-null; a value that is not configured (or no proxy at all) is "".
     */
    public static HashMap<String, String> fetchProxyDetails() {
        HashMap<String, String> proxyDetails = new HashMap<>();
        proxyDetails.put("proxyHost", "");
        proxyDetails.put("proxyPort", "");
        proxyDetails.put("proxyUsername", "");
        proxyDetails.put("proxyPassword", "");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("NetworkProxyDetails"));
            query.addSelectColumn(Column.getColumn("NetworkProxyDetails", "*"));
            DataObject proxyDO = DataAccessUtil.getInstance().get(query);
            Row proxyRow = proxyDO.getRow("NetworkProxyDetails");
            if (proxyRow != null) {
                proxyDetails.put("proxyHost", valueOf(proxyRow.get("PROXYHOST")));
                proxyDetails.put("proxyPort", valueOf(proxyRow.get("PROXYPORT")));
                proxyDetails.put("proxyUsername", valueOf(proxyRow.get("USERNAME")));
                proxyDetails.put("proxyPassword", valueOf(proxyRow.get("PASSWORD")));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the proxy details", ex);
        }
        return proxyDetails;
    }

    /**
     * The authenticator that gives the proxy's username and password to the proxy's own challenge, and nothing to
     * any other host.
     */
    public static Authenticator getProxyAuthenticator(HashMap<String, String> proxyDetails) {
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY || !proxyDetails.get("proxyHost").equalsIgnoreCase(getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication(proxyDetails.get("proxyUsername"), proxyDetails.get("proxyPassword").toCharArray());
            }
        };
    }

    private static String valueOf(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
