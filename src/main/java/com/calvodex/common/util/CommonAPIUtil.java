package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Calls of the v3 API from inside the program.
 */
public class CommonAPIUtil {

    private CommonAPIUtil() {
    }

    /**
     * Runs an operation of the entity (a convenience operation when its name is given) for the user, as
     * SDPAPIUtil.invokeAPICall does; the request comes back with its result or failure.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input,
            NavigationInfo navigationInfo, String convenienceOperationName, HashMap params, boolean skipAuthorization,
            boolean skipBasicValidation, boolean fromClient, Long userId, boolean isInternal, HashMap transientValues,
            boolean fromReport) throws Exception {
        return SDPAPIUtil.invokeAPICall(entityName, entityId, operation, input, navigationInfo, convenienceOperationName, userId,
                skipAuthorization, skipBasicValidation, fromClient, params, isInternal, transientValues, fromReport);
    }
}
