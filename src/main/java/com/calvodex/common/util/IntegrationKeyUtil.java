package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

/**
 * Integration keys: IntegrationKeyDefinition(ID, NAME, INTEGRATIONKEY) holds the keys that outside integrations
 * send. An integration key acts for no signed-in user, so its look-up carries no AaaLogin row.
 */
public class IntegrationKeyUtil {

    private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

    private IntegrationKeyUtil() {
    }

    public static IntegrationKeyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * All IntegrationKeyDefinition rows (ID, INTEGRATIONKEY, ...), for look-ups by key.
     */
    public DataObject getIntegrationKeyCacheDO() throws Exception {
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IntegrationKeyDefinition", (Criteria) null);
    }

    /**
     * The IntegrationKeyDefinition row of the key exactly as sent; an empty DataObject when there is none. A key
     * that is found becomes the integration key of the request being served (MDHThreadLocal.setIntegrationKey).
     */
    public DataObject getIntegrationKeyInfo(String integrationKey) throws Exception {
        DataObject keyInfo = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IntegrationKeyDefinition",
                new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATIONKEY"), integrationKey, QueryConstants.EQUAL));
        if (keyInfo.containsTable("IntegrationKeyDefinition")) {
            MDHThreadLocal.setIntegrationKey(integrationKey);
        }
        return keyInfo;
    }

    /**
     * The id (IntegrationKeyDefinition.ID) of the integration key, or null when no such key is defined.
     */
    public Long getIntegrationKeyIDForKey(String integrationKey) throws Exception {
        DataObject keyInfo = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IntegrationKeyDefinition",
                new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATIONKEY"), integrationKey, QueryConstants.EQUAL));
        return keyInfo.containsTable("IntegrationKeyDefinition") ? (Long) keyInfo.getFirstValue("IntegrationKeyDefinition", "ID") : null;
    }
}
