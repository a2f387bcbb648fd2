package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The current user's personal settings: per key (for example "report-reorder", "userTheme") one JSON object
 * in UserPersonalize.DATA, of which a caller reads one member (sub key).
 */
public class PersonalizationUtil {

    private static final Logger LOGGER = Logger.getLogger(PersonalizationUtil.class.getName());

    private static PersonalizationUtil instance = null;

    public static synchronized PersonalizationUtil getInstance() {
        if (instance == null) {
            instance = new PersonalizationUtil();
        }
        return instance;
    }

    /**
     * The member subKey of the current user's setting key as text, or null when the user has none.
     */
    public String getUserPersonalization(String key, String subKey) {
        Long userId = MDHThreadLocal.getUserId();
        if (userId == null) {
            return null;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserPersonalize", "KEY"), key, QueryConstants.EQUAL));
            DataObject dataObject = DataAccessUtil.getInstance().get("UserPersonalize", criteria);
            Row row = dataObject.getRow("UserPersonalize");
            if (row == null || row.get("DATA") == null) {
                return null;
            }
            JSONObject data = new JSONObject(row.get("DATA").toString());
            return data.has(subKey) ? String.valueOf(data.get(subKey)) : null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the personalization " + key + "/" + subKey, e);
            return null;
        }
    }
}
