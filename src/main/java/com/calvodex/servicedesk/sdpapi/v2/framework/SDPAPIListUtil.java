package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs list requests on the module-executor path.
 */
public class SDPAPIListUtil {

    private static SDPAPIListUtil instance = null;

    public static synchronized SDPAPIListUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIListUtil();
        }
        return instance;
    }

    /**
     * Calls the executor's list method that its dispatch mapping names for the form's operation; the executor's
     * invokeOperation when the mapping names none.
     */
    public void listDispatcher(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
        SDPAPIV2ModuleExecutor executor = apiForm.getModuleExecutor();
        Map<String, String> mapping = executor.getListDispatchMapping();
        String methodName = mapping.get(apiForm.getOperationName());
        if (methodName == null) {
            executor.invokeOperation();
            return;
        }
        Method method = executor.getClass().getMethod(methodName);
        method.invoke(executor);
    }
}
