package com.calvodex.servicedesk.ssl.util.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ssl.util.common.HandshakeRequest;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom trust stores for mail servers whose certificates the JVM does not trust (a private CA
 * or a self-signed certificate). A store belongs to a module, e.g.
 * INCOMING_JAVAMAIL_BASIC_MAIL_SERVER, and to a helpdesk (none for ESM operations); it holds the
 * certificates the admin accepted for the module's hosts (tables MailTrustStore and
 * MailTrustStoreCertificate).
 */
public class MailPKIXPathUtil extends PKIXPathUtil {

    private static final Logger LOGGER = Logger.getLogger(MailPKIXPathUtil.class.getName());
    private static final MailPKIXPathUtil INSTANCE = new MailPKIXPathUtil();

    private MailPKIXPathUtil() {
    }

    public static MailPKIXPathUtil getInstance() {
        return INSTANCE;
    }

    private static Long getCurrentHelpdesk() {
        return MailUtilities.isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
    }

    private Row getTrustStoreRow(String module, Long helpdeskId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MailTrustStore", "MODULENAME"), module, 0)
                .and(new Criteria(Column.getColumn("MailTrustStore", "HELPDESKID"), helpdeskId, 0));
        return DataAccessUtil.getInstance().get("MailTrustStore", criteria).getRow("MailTrustStore");
    }

    private List<Row> getCertificateRows(Long trustStoreId) throws Exception {
        List<Row> rows = new ArrayList<>();
        DataObject certificateDO = DataAccessUtil.getInstance().get("MailTrustStoreCertificate",
                new Criteria(Column.getColumn("MailTrustStoreCertificate", "TRUSTSTOREID"), trustStoreId, 0));
        if (certificateDO.containsTable("MailTrustStoreCertificate")) {
            Iterator<?> iterator = certificateDO.getRows("MailTrustStoreCertificate");
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        }
        return rows;
    }

    /**
     * True when the current helpdesk has a store with certificates for the module.
     */
    public boolean isCustomTrustStoreConfigured(String module) throws Exception {
        Row storeRow = getTrustStoreRow(module, getCurrentHelpdesk());
        return storeRow != null && !getCertificateRows(storeRow.getLong("TRUSTSTOREID")).isEmpty();
    }

    /**
     * The module's store of the current helpdesk: truststoreid, module_name and hosts ("host:port"
     * of the accepted certificates); an empty object when there is no store.
     */
    public JSONObject fetchValuesForModuleName(String module) throws Exception {
        JSONObject values = new JSONObject();
        Row storeRow = getTrustStoreRow(module, getCurrentHelpdesk());
        if (storeRow != null) {
            values.put("truststoreid", storeRow.getLong("TRUSTSTOREID"));
            values.put("module_name", module);
            JSONArray hosts = new JSONArray();
            for (Row certificateRow : getCertificateRows(storeRow.getLong("TRUSTSTOREID"))) {
                String host = certificateRow.getString("HOST") + ":" + certificateRow.get("PORT");
                if (!hosts.toList().contains(host)) {
                    hosts.put(host);
                }
            }
            values.put("hosts", hosts);
        }
        return values;
    }

    /**
     * A trust manager that trusts the certificates of the module's store (and nothing else).
     */
    public X509TrustManager getTrustStoreForModule(String module) throws Exception {
        Row storeRow = getTrustStoreRow(module, getCurrentHelpdesk());
        if (storeRow == null) {
            throw new Exception("No custom trust store configured for " + module);
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        for (Row certificateRow : getCertificateRows(storeRow.getLong("TRUSTSTOREID"))) {
            byte[] encoded = Base64.getDecoder().decode(certificateRow.getString("CERTIFICATE"));
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(encoded));
            keyStore.setCertificateEntry("cert_" + certificateRow.get("CERTIFICATEID"), certificate);
        }
        return getTrustManager(keyStore);
    }

    /**
     * A socket factory whose connections trust the module's store.
     */
    public SSLSocketFactory getSocketFactoryForModule(String module) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{getTrustStoreForModule(module)}, null);
        return context.getSocketFactory();
    }

    /**
     * Accepts the certificates the host presents into the module's store of the current
     * helpdesk. With isNew the store is emptied first, so a save keeps only the hosts it names.
     *
     * @param url the host, or a whole https URL when port is -1
     * @param paramJson connect_with_proxy, do_https, and ip_address / user_agent / user_id of the
     *            admin, for the log
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String url, int port, boolean isNew, JSONObject paramJson, boolean startTLS) throws Exception {
        HandshakeRequest.Builder builder = new HandshakeRequest.Builder().setHost(url).setPort(port).setStartTLS(startTLS);
        if (paramJson.optBoolean("connect_with_proxy")) {
            builder.setProxy();
        }
        if (paramJson.optBoolean("do_https")) {
            builder.setProtocol(HandshakeRequest.PROTOCOL.HTTPS);
        }
        HandshakeRequest request = builder.build();
        X509Certificate[] chain = fetchCertificateChain(request);

        Long helpdeskId = getCurrentHelpdesk();
        Row storeRow = getTrustStoreRow(module, helpdeskId);
        Long trustStoreId;
        if (storeRow == null) {
            DataObject storeDO = DataAccessUtil.getInstance().constructDataObject();
            storeRow = new Row("MailTrustStore");
            storeRow.set("MODULENAME", module);
            storeRow.set("HELPDESKID", helpdeskId);
            storeDO.addRow(storeRow);
            storeDO = DataAccessUtil.getInstance().add(storeDO);
            trustStoreId = (Long) storeDO.getFirstValue("MailTrustStore", "TRUSTSTOREID");
        } else {
            trustStoreId = storeRow.getLong("TRUSTSTOREID");
            if (isNew) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MailTrustStoreCertificate", "TRUSTSTOREID"), trustStoreId, 0));
            }
        }
        DataObject certificateDO = DataAccessUtil.getInstance().constructDataObject();
        for (X509Certificate certificate : chain) {
            Row certificateRow = new Row("MailTrustStoreCertificate");
            certificateRow.set("TRUSTSTOREID", trustStoreId);
            certificateRow.set("HOST", request.getHost());
            certificateRow.set("PORT", request.getPort());
            certificateRow.set("CERTIFICATE", Base64.getEncoder().encodeToString(certificate.getEncoded()));
            certificateDO.addRow(certificateRow);
        }
        DataAccessUtil.getInstance().add(certificateDO);
        LOGGER.log(Level.INFO, "Certificates of {0} added to the trust store of {1} (by {2} from {3})",
                new Object[]{request, module, paramJson.opt("user_id"), paramJson.opt("ip_address")});
    }

    /**
     * Deletes the module's store of the helpdesk (null for ESM) with its certificates.
     */
    public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject paramJson) throws Exception {
        Row storeRow = getTrustStoreRow(module, helpdeskId);
        if (storeRow == null) {
            return;
        }
        Long trustStoreId = storeRow.getLong("TRUSTSTOREID");
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MailTrustStoreCertificate", "TRUSTSTOREID"), trustStoreId, 0));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MailTrustStore", "TRUSTSTOREID"), trustStoreId, 0));
        LOGGER.log(Level.INFO, "Trust store of {0} removed (by {1} from {2})",
                new Object[]{module, paramJson.opt("user_id"), paramJson.opt("ip_address")});
    }

    /**
     * Copies the module's store of one helpdesk to another (null for the ESM directory),
     * replacing the store the target had.
     */
    public void copyTrustStore(String module, Long fromHelpdeskId, Long toHelpdeskId) throws Exception {
        Row fromStoreRow = getTrustStoreRow(module, fromHelpdeskId);
        if (fromStoreRow == null) {
            return;
        }
        removeCustomTrustStore(module, toHelpdeskId, new JSONObject());
        DataObject storeDO = DataAccessUtil.getInstance().constructDataObject();
        Row storeRow = new Row("MailTrustStore");
        storeRow.set("MODULENAME", module);
        storeRow.set("HELPDESKID", toHelpdeskId);
        storeDO.addRow(storeRow);
        storeDO = DataAccessUtil.getInstance().add(storeDO);
        Long trustStoreId = (Long) storeDO.getFirstValue("MailTrustStore", "TRUSTSTOREID");
        DataObject certificateDO = DataAccessUtil.getInstance().constructDataObject();
        for (Row fromRow : getCertificateRows(fromStoreRow.getLong("TRUSTSTOREID"))) {
            Row certificateRow = new Row("MailTrustStoreCertificate");
            certificateRow.set("TRUSTSTOREID", trustStoreId);
            certificateRow.set("HOST", fromRow.get("HOST"));
            certificateRow.set("PORT", fromRow.get("PORT"));
            certificateRow.set("CERTIFICATE", fromRow.get("CERTIFICATE"));
            certificateDO.addRow(certificateRow);
        }
        if (certificateDO.containsTable("MailTrustStoreCertificate")) {
            DataAccessUtil.getInstance().add(certificateDO);
        }
    }

    /**
     * The handshake result against the JVM's default trust.
     */
    public JSONObject getHandshakeStatus(HandshakeRequest request) throws Exception {
        return getHandshakeStatus(request, getDefaultTrustManager());
    }

    /**
     * The handshake result against the module's custom trust store.
     */
    public JSONObject getHandshakeStatusWithCustomTrustStore(String module, HandshakeRequest request) throws Exception {
        return getHandshakeStatus(request, getTrustStoreForModule(module));
    }
}
