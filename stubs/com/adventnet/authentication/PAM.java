/*
 * Stand-in for the authentication framework's PAM (com.adventnet.authentication): the password sign-in through the
 * configured login modules. Only the framework's own password store is checked: the account of the login name and
 * domain (AaaLogin, AaaAccount) and its password (AaaAccPassword, AaaPassword: the hex digest, by ALGORITHM, of
 * SALT followed by the password). A missing account or a wrong password is refused with a LoginException, which
 * the callers report as a failed login. Directory (AD, LDAP) modules are not rebuilt. Written from its callers in
 * this project.
 */
package com.adventnet.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {

    private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());

    /**
     * Name of the request parameter that carries the domain of the login name ("-" for no domain).
     */
    public static final String DOMAINNAME = "domainName";

    private PAM() {
    }

    /**
     * Signs the user in to the service with the password, through the login module named by the request parameter
     * AUTHRULE_NAME: refused unless the password matches the one stored for the login name and domain.
     */
    public static void login(String loginName, String password, String service, HttpServletRequest request) throws LoginException {
        String domainName = request.getParameter(DOMAINNAME) == null ? "-" : request.getParameter(DOMAINNAME);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD_ID"));
            query.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD"));
            query.addSelectColumn(Column.getColumn("AaaPassword", "SALT"));
            query.addSelectColumn(Column.getColumn("AaaPassword", "ALGORITHM"));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false)));
            DataObject passwords = DataAccess.get(query);
            Row stored = passwords.containsTable("AaaPassword") ? passwords.getFirstRow("AaaPassword") : null;
            if (stored != null) {
                String salt = stored.getString("SALT") == null ? "" : stored.getString("SALT");
                byte[] digest = MessageDigest.getInstance(stored.getString("ALGORITHM")).digest((salt + password).getBytes(StandardCharsets.UTF_8));
                if (HexFormat.of().formatHex(digest).equalsIgnoreCase(stored.getString("PASSWORD"))) {
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Password store could not be read", e);
        }
        LOGGER.log(Level.INFO, "Password sign-in of {0} to service {1} through {2} refused", new Object[]{loginName, service, request.getParameter("AUTHRULE_NAME")});
        throw new LoginException("Login name, domain or password is wrong");
    }
}
