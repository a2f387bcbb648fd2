/*
 * Stand-in for the two-factor framework's MFA handler (com.calvodex.ads.fw.authentication.mfa): whether
 * multi-factor protection of sensitive actions is on. Written from its callers in this project.
 */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class MFAMigrationHandler {

    private MFAMigrationHandler() {
    }

    /**
     * True when an endpoint access rule (IDSFwEndpointAccessRule) is enabled, that is, some sensitive action asks
     * for a second factor.
     */
    public static boolean isMFAEnabled() throws DataAccessException {
        return !DataAccess.get("IDSFwEndpointAccessRule", new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)).isEmpty();
    }
}
