package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technician (API) keys: TechnicianKeyDefinition(TECHNICIANKEY, LOGIN_ID) holds the stored form of each user's key,
 * which is the SHA-256 digest (lower-case hex) of the key the user was given. Clients that sign in through the API
 * receive the stored form as their auth token and send it back as it is; other callers send the plain key.
 */
public class TechnicianKeyUtil {

    private static final Logger LOGGER = Logger.getLogger(TechnicianKeyUtil.class.getName());
    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    private TechnicianKeyUtil() {
    }

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The stored form of a plain technician key.
     */
    public String getEncryptedTechKey(String techKey) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(techKey.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The TechnicianKeyDefinition row of the stored key with the AaaLogin row of its owner; an empty DataObject when
     * no user has that key. Keys are not bound to a helpdesk, so all helpdesks are searched.
     */
    public DataObject getTechnicianKeyLoginInfo(String storedKey) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
        query.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join("TechnicianKeyDefinition", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"), storedKey, QueryConstants.EQUAL));
        DataObject keyInfo = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        LOGGER.log(Level.FINE, "Technician key found: {0}", keyInfo.containsTable("AaaLogin"));
        return keyInfo;
    }

    /**
     * The login id (AaaLogin.LOGIN_ID) of the user, or null when he has no login.
     */
    public Long getLoginID(Long userId) throws Exception {
        DataObject login = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "LOGIN_ID") : null;
    }

    /**
     * The TechnicianKeyDefinition row of the login's key; an empty DataObject when the login has no key.
     */
    public DataObject getTechnicianKeyInfo(Long loginId) throws Exception {
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("TechnicianKeyDefinition",
                new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
    }
}
