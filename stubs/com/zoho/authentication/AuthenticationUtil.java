// Stands in for the authentication framework's AuthenticationUtil (com.zoho.authentication): the account of the
// signed-in user of the current thread.
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthenticationUtil {

    private AuthenticationUtil() {
    }

    /**
     * The account id (AaaAccount.ACCOUNT_ID, through AaaLogin) of the thread's signed-in user, or null when no user is
     * signed in or he has no account.
     */
    public static Long getAccountID() throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null || credential.getUserId() == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), credential.getUserId(), QueryConstants.EQUAL));
        DataObject account = DataAccess.get(query);
        return account.containsTable("AaaAccount") ? (Long) account.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
    }
}
