package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.UUID;

/**
 * Keys of the mobile app: MobileAuthKey(ID, LOGIN_ID, MOBILE_AUTH_KEY, DEVICE_UID), one per signed-in device.
 */
public class MobileAuthKeyUtil {

    private MobileAuthKeyUtil() {
    }

    /**
     * The MobileAuthKey row of the key with the AaaLogin row of its owner; an empty DataObject when no device has
     * that key.
     */
    public static DataObject getMobileAuthKeyDo(String mobileAuthKey) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        query.addSelectColumn(Column.getColumn("MobileAuthKey", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join("MobileAuthKey", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL));
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
    }

    /**
     * Gives the login's device a new key: the MobileAuthKey row of the login and device gets a new MOBILE_AUTH_KEY
     * (64 hex characters), or is added when the device has none. Returns the DataObject holding that row.
     */
    public static DataObject addOrUpdateMobileAppKey(Long loginId, String deviceUid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceUid, QueryConstants.EQUAL));
        DataObject keyDO = DataAccessUtil.getInstance().get("MobileAuthKey", criteria);
        String key = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        Row row = keyDO.getRow("MobileAuthKey");
        if (row == null) {
            row = new Row("MobileAuthKey");
            row.set("LOGIN_ID", loginId);
            row.set("DEVICE_UID", deviceUid);
            row.set("MOBILE_AUTH_KEY", key);
            keyDO.addRow(row);
        } else {
            row.set("MOBILE_AUTH_KEY", key);
            keyDO.updateRow(row);
        }
        return DataAccessUtil.getInstance().update(keyDO);
    }
}
