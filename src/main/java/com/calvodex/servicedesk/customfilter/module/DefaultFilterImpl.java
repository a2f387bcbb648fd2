/*
 * Implements CustomFilterModuleInterface with empty hooks and one real decision. isUserPermitted
 * looks up the SDAdmin role once, then switches on the operation. isCreator backs the update,
 * delete and view cases by comparing the user id with the id under the filter bean's created_by.
 * CustomModuleFilterImpl extends this class and adds only a constructor.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved filters of a module without rules of its own: every user may keep private filters; public and closely
 * shared filters are made by SDAdmin; a filter is changed or deleted by its creator (created_by) or SDAdmin, and
 * seen by its creator, SDAdmin, or anyone when it is public (scope 2). The module defines no dynamic filters or
 * extra allowed values.
 */
public class DefaultFilterImpl implements CustomFilterModuleInterface {

    private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());

    protected final Entity entity;
    protected final String module;

    public DefaultFilterImpl(Entity entity, String module) {
        this.entity = entity;
        this.module = module;
    }

    @Override
    public void appendAdditionalDataInAllowedValues(Field referringField, AllowedValues allowedValues, ListInfo listInfo) throws SDPAPIException {
    }

    @Override
    public JSONArray getDynamicValues(Field field) {
        // Null, not an empty array, is how this interface signals that a field has no extra
        // allowed values.
        return null;
    }

    @Override
    public void modifyCustomViewConfBasedOnRole(APIRequest apiRequest, JSONObject metadataJson) {
    }

    @Override
    public JSONObject getDynamicFilters() {
        // A fresh empty object, so callers get a usable result that holds no filter names.
        return new JSONObject();
    }

    @Override
    public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userId) throws Exception {
        // Null because this module defines no dynamic filters whose criteria could be built.
        return null;
    }

    @Override
    public Boolean isUserPermitted(Long userId, FilterOperation operation, EntityBeanObject filterBean) {
        try {
            // The role lookup runs before the switch, so if it throws, the catch returns false for
            // every operation, even ADD_FILTER.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
            switch (operation) {
                case ADD_FILTER:
                    return true;
                case CREATE_PUBLIC_FILTER:
                case CREATE_CLOSELY_SHARED_FILTER:
                    return isAdmin;
                case UPDATE_FILTER:
                case DELETE_FILTER:
                    return isAdmin || isCreator(userId, filterBean);
                case VIEW_FILTER:
                    // Example: user 7 views a filter created by user 9 whose scope is 2. If user 7
                    // is not an admin, isCreator is false, but the scope matches PUBLIC, so the
                    // result is true. A bean without "scope" reads as -1 and never matches.
                    return isAdmin || isCreator(userId, filterBean)
                            || (filterBean != null && CustomFilterUtil.PUBLIC.equals(filterBean.optInt("scope", -1)));
                // No current FilterOperation value reaches this case, but any value added later is
                // denied until a case handles it.
                default:
                    return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot check the filter permission of user " + userId, e);
            // Any failure denies the operation rather than letting it through.
            return false;
        }
    }

    private boolean isCreator(Long userId, EntityBeanObject filterBean) {
        JSONObject createdBy = filterBean == null ? null : filterBean.optJSONObject("created_by");
        // True only when the bean has a created_by object whose id equals userId. A missing bean,
        // created_by or userId gives false, and a missing id reads as -1.
        return createdBy != null && userId != null && userId.longValue() == createdBy.optLong("id", -1L);
    }
}
