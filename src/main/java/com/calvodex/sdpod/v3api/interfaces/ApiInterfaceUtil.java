/*
 * Supplies one shared ApiInterface that reads the security settings of the current request, takes
 * error texts from APICodes and finds an additional field's option entity through its category.
 * The category comes from the field's ColumnAliases row when the field has an id, and otherwise
 * from the field's SDModule entity.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONObject;

/**
 * Hands out the web layer's implementation of ApiInterface.
 */
public class ApiInterfaceUtil {

    /**
     * Holds no fields, so this single instance serves every caller; each method gathers what it
     * needs on each call.
     */
    private static final ApiInterface API_INTERFACE = new ApiInterface() {

        @Override
        public SecurityFilterProperties getSecurityFilterContext() {
            return SecurityFilterProperties.getInstance(SecurityUtil.getCurrentRequest());
        }

        @Override
        public String getMessageForErrorCode(int errorCode) {
            return APICodes.getMessage(errorCode);
        }

        @Override
        public Entity getOptionEntityByUDFField(Field udfField) throws DataAccessException {
            // Only a field without an id falls back to its entity's category.
            if (udfField.getId() != null) {
                return getOptionEntityByUDFFieldId(udfField.getId());
            }
            Entity entity = udfField.getEntity();
            JSONObject category = new JSONObject();
            // An entity that is not an SDModule, or has no category, leaves the JSON empty, and
            // the lookup is made with {}.
            if (entity instanceof SDModule && ((SDModule) entity).getCategoryId() != null) {
                category.put("id", ((SDModule) entity).getCategoryId());
            }
            return AdditionalFieldUtil.getOptionEntityByCategory(category);
        }

        @Override
        public Entity getOptionEntityByUDFFieldId(Long fieldId) throws DataAccessException {
            // No matching row gives null, which leaves the category empty just as a null
            // CATEGORY_ID does.
            Row row = DataAccessUtil.getInstance().get("ColumnAliases",
                    new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL)).getRow("ColumnAliases");
            JSONObject category = new JSONObject();
            if (row != null && row.get("CATEGORY_ID") != null) {
                category.put("id", row.get("CATEGORY_ID"));
            }
            return AdditionalFieldUtil.getOptionEntityByCategory(category);
        }

        @Override
        public String decrypt(String value) {
            // encrypted fields are stored as given in this installation
            return value;
        }
    };

    private ApiInterfaceUtil() {
    }

    public static ApiInterface getApiInterfaceImpl() {
        return API_INTERFACE;
    }
}
