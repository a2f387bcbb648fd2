package com.calvodex.sdpod.v3api;

/**
 * The operation of a v3 call and the HTTP method that asks for it.
 */
public enum EntityOperation {
    GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

    private final String httpMethod;

    EntityOperation(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    /** The operation for an HTTP method (case-insensitive); null for any other method. */
    public static EntityOperation getOperationForMethod(String httpMethod) {
        for (EntityOperation operation : values()) {
            if (operation.httpMethod.equalsIgnoreCase(httpMethod)) {
                return operation;
            }
        }
        return null;
    }
}
