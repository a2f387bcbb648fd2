package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;

/**
 * Serves one module's API operation on the module-executor path. Executors are listed in
 * SDPAPIV3ModuleExecutors.properties as "<module>_<operation>=<class>" and built with a public constructor taking
 * the request's SDPAPIForm.
 */
public abstract class SDPAPIV2ModuleExecutor {

    protected final SDPAPIForm apiForm;

    public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
        this.apiForm = apiForm;
    }

    /**
     * The singular name of the module, the key of one record in the input, for example "request".
     */
    public abstract String getSingularModuleName();

    /**
     * The module's input attributes and their types, for example "requester" to "Entity_User".
     */
    public abstract Map getFieldTypeMap();

    /**
     * Runs the operation and leaves its output in the form.
     */
    public abstract void invokeOperation() throws Exception;

    /**
     * The action that this request performs; by default the form's operation name.
     */
    public String getSubmitAction() {
        return apiForm.getOperationName();
    }

    /**
     * The actions that need a record id in the URL.
     */
    public String[] getIDRequiredSubmitAction() {
        return new String[0];
    }

    /**
     * The actions that need a record id or a list of ids.
     */
    public String[] getIDsRequiredSubmitAction() {
        return new String[0];
    }

    public boolean isValidAPIRequest(String pathInfo) {
        return true;
    }

    /**
     * True when a non-login request may use this executor; none may, by default.
     */
    public Boolean hasNonloginAuthorization(SDPAPIForm apiForm) throws Exception {
        return Boolean.FALSE;
    }

    public Boolean isValidationNeeded() {
        return Boolean.FALSE;
    }

    /**
     * For list requests: the executor's method to call for each operation name, or null when the executor lists
     * through invokeOperation.
     */
    public Map<String, String> getListDispatchMapping() {
        return null;
    }
}
