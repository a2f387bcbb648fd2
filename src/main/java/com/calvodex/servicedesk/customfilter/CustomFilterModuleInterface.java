package com.calvodex.servicedesk.customfilter;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a module adds to the saved filters (custom views) of its list view. CustomFilterUtil.getModuleInstance makes
 * one instance per module through a public (Entity, String module) constructor.
 */
public interface CustomFilterModuleInterface {

    /**
     * Adds the module's own entries to the allowed values of a field shown in the filter editor
     * (context "list_view_filter").
     */
    void appendAdditionalDataInAllowedValues(Field referringField, AllowedValues allowedValues, ListInfo listInfo) throws SDPAPIException;

    /**
     * Extra allowed values of the field that only the module knows (for example "current user"); null when none.
     */
    JSONArray getDynamicValues(Field field);

    /**
     * Adjusts the custom-view part of the module's metadata to the roles of the current user.
     */
    void modifyCustomViewConfBasedOnRole(APIRequest apiRequest, JSONObject metadataJson);

    /**
     * True when the user may perform the filter operation in this module; the bean is the filter concerned (null
     * when creating one).
     */
    Boolean isUserPermitted(Long userId, FilterOperation operation, EntityBeanObject filterBean);

    /**
     * The criteria of a dynamic (module-defined) filter for the user, from the filter's details.
     */
    Object getDynamicFilterCriteria(JSONObject filterDetails, Long userId) throws Exception;

    /**
     * The module's dynamic filters (filters whose criteria are built when used, e.g. "my open requests"), by
     * name: {"<name>": {"criteria": ...}}.
     */
    JSONObject getDynamicFilters();
}
