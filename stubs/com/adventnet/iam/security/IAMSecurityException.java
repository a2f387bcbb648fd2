/*
 * Stand-in for the security framework's IAMSecurityException (com.adventnet.iam.security): the failure of a security
 * check, named by an error code. Written from its callers in this project. The security filter puts the failure of
 * a request into the request attribute named by this class's name.
 */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private URLAccessInfo urlAccessInfo;
    private AccessInfoLock accessInfoLock;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    /**
     * A throttle failure: the throttle that refused the request and the lock it put on the caller.
     */
    IAMSecurityException(String errorCode, URLAccessInfo urlAccessInfo, AccessInfoLock accessInfoLock) {
        this(errorCode);
        this.urlAccessInfo = urlAccessInfo;
        this.accessInfoLock = accessInfoLock;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The parameter that failed its rule. This replacement checks no request parameters, so its failures name
     * none: null.
     */
    public String getParameterName() {
        return null;
    }

    /**
     * The rule of the parameter that failed; null, see getParameterName.
     */
    public ParameterRule getParameterRule() {
        return null;
    }

    /**
     * For a throttle failure (URL_*_THROTTLES_LIMIT_EXCEEDED), the access that was refused; otherwise null.
     */
    public URLAccessInfo getURLAccessInfo() {
        return urlAccessInfo;
    }

    /**
     * For a throttle failure, the lock put on the caller; otherwise null.
     */
    public AccessInfoLock getAccessInfoLock() {
        return accessInfoLock;
    }
}
