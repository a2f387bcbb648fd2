/*
 * Stand-in for the authentication framework's AuthUtil (com.adventnet.authentication.util): the credential of the
 * request being served, kept for the thread, and user and role lookups. Written from its callers in this project.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {

    private static final String CREDENTIAL_ATTRIBUTE = Credential.class.getName();
    private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<>();

    private AuthUtil() {
    }

    /**
     * The credential of the request's signed-in session (session attribute "com.adventnet.authentication.Credential"),
     * or null when the request has no signed-in session. Any credential left on the thread by an earlier request is
     * dropped first; the caller puts the returned one on the thread with setUserCredential. The request attribute
     * disableCredentialCheck makes no difference here: there is no sign-in store to check a credential against.
     */
    public static Credential setAssociateCredential(HttpServletRequest request) {
        USER_CREDENTIAL.remove();
        HttpSession session = request.getSession(false);
        return session == null ? null : (Credential) session.getAttribute(CREDENTIAL_ATTRIBUTE);
    }

    /**
     * Puts the credential on the current thread; null removes it.
     */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            USER_CREDENTIAL.remove();
        } else {
            USER_CREDENTIAL.set(credential);
        }
    }

    /**
     * The credential on the current thread, or null.
     */
    public static Credential getUserCredential() {
        return USER_CREDENTIAL.get();
    }

    /**
     * The user id (AaaLogin.USER_ID) of the login name in the domain (null stands for "-", no domain), or null when there
     * is no such login.
     */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false));
        DataObject login = DataAccess.get("AaaLogin", criteria);
        return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "USER_ID") : null;
    }

    /**
     * The id (AaaRole.ROLE_ID) of the role of that name, or null when there is none.
     */
    public static Long getRoleId(String roleName) throws Exception {
        DataObject role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        return role.containsTable("AaaRole") ? (Long) role.getFirstValue("AaaRole", "ROLE_ID") : null;
    }
}
