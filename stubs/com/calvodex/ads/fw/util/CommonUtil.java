/*
 * Stand-in for the two-factor framework's CommonUtil (com.calvodex.ads.fw.util): user details by login id and the
 * framework's product parameters. Written from its callers in this project.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * The login's NAME and DOMAINNAME (AaaLogin); empty properties when there is no such login. A login without a domain has DOMAINNAME "-".
     */
    public static Properties getUserDetails(Long loginId) throws DataAccessException {
        Properties details = new Properties();
        DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        if (login.containsTable("AaaLogin")) {
            Row row = login.getFirstRow("AaaLogin");
            details.setProperty("NAME", row.getString("NAME"));
            details.setProperty("DOMAINNAME", row.getString("DOMAINNAME") == null ? "-" : row.getString("DOMAINNAME"));
        }
        return details;
    }

    /**
     * The value of a product parameter of the framework; none is set in this fragment, so the default is returned.
     */
    public static String getProductParamValue(String paramName, String defaultValue) {
        return defaultValue;
    }
}
