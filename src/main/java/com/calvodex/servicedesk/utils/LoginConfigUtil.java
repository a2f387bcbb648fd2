package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the sign-in page and sign-in rules (LoginConfig: CATEGORY, PARAMETER, PARAMVALUE), for example
 * LOGIN_FORM / COLLAPSE_LOGIN_FORM or TFA / TFA_LOGIN_RULE.
 */
public class LoginConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(LoginConfigUtil.class.getName());

    private LoginConfigUtil() {
    }

    /**
     * The value of the setting, or null when it is not set.
     */
    public static String getLoginConfigValue(String category, String parameter) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("LoginConfig", getCriteria(category, parameter)).getRow("LoginConfig");
        return row == null ? null : row.getString("PARAMVALUE");
    }

    /**
     * The value of the setting, or the default when it is not set or cannot be read (the failure is logged).
     */
    public static String getLoginConfigValue(String category, String parameter, String defaultValue) {
        try {
            String value = getLoginConfigValue(category, parameter);
            return value == null ? defaultValue : value;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Could not read login setting " + category + "/" + parameter, e);
            return defaultValue;
        }
    }

    /**
     * Sets the value of the setting, adding it when it is not set yet.
     */
    public static void updateLoginConfigValue(String category, String parameter, String value) throws DataAccessException {
        DataObject config = DataAccessUtil.getInstance().get("LoginConfig", getCriteria(category, parameter));
        Row row = config.getRow("LoginConfig");
        if (row == null) {
            row = new Row("LoginConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            config.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            config.updateRow(row);
        }
        DataAccessUtil.getInstance().update(config);
    }

    private static Criteria getCriteria(String category, String parameter) {
        return new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
    }
}
