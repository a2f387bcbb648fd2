package com.calvodex.sdpod.v3api;

/**
 * How a v3 call is to be served: where it comes from and which checks it skips.
 */
public class APIRequestPolicy {

    public enum RequestSourceEnum {
        SDP_CLIENT, MOBILE_CLIENT, EXTERNAL_CLIENT, INTERNAL
    }

    public RequestSourceEnum requestSource = RequestSourceEnum.INTERNAL;
    public String apiClient;
    public boolean fromClient;
    public boolean isImport;
    public boolean skipAuthorization;
    public boolean skipBasicValidation;
    public boolean fromReport;
}
