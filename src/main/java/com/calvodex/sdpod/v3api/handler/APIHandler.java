package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves one v3 API request for an entity; leaves the result in apiRequest.result.
 */
public interface APIHandler {

    void handleAPICall(APIRequest apiRequest) throws Exception;
}
