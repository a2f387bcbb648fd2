/*
 * Stand-in for the two-factor framework's MFAConfigurationUtil (com.calvodex.adsf.authfactor.impl): the name of the
 * current portal's endpoint access rule and whether it protects admin configuration. Written from its callers in
 * this project.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;

public class MFAConfigurationUtil {

    private MFAConfigurationUtil() {
    }

    /**
     * "OPERATION_TFA" (the organisation-wide rule) in the ESM directory or when no helpdesk is on the thread (null or
     * negative id), otherwise the helpdesk's own rule "OPERATION_TFA_<helpdesk id>".
     */
    public static String getPortalAccessRuleName() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (MDHThreadLocal.isESMDirectory() || helpdeskId == null || helpdeskId < 0) {
            return "OPERATION_TFA";
        }
        return "OPERATION_TFA_" + helpdeskId;
    }

    /**
     * True when the current portal's access rule is enabled and protects admin configuration (resource
     * saveAdminConfigTFA). The rule holds for every user, so the user id does not change the answer.
     */
    public static boolean isTFAForAdminConfigurationEnabled(Long userId) throws DataAccessException {
        Criteria ruleCriteria = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "DISPLAY_NAME"), getPortalAccessRuleName(), QueryConstants.EQUAL);
        ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject rule = DataAccess.get("IDSFwEndpointAccessRule", ruleCriteria);
        if (!rule.containsTable("IDSFwEndpointAccessRule")) {
            return false;
        }
        Criteria resourceCriteria = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), rule.getFirstValue("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), QueryConstants.EQUAL);
        resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "RESOURCE_NAME"), "saveAdminConfigTFA", QueryConstants.EQUAL));
        return DataAccess.get("IDSFwEndpointAccessRuleVsResources", resourceCriteria).containsTable("IDSFwEndpointAccessRuleVsResources");
    }
}
