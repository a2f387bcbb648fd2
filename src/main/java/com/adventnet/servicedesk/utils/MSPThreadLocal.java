package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The values that belong to the request the current thread serves, by key ("1" the customer
 * account id of the MSP edition; "15" the request, put by MSPThreadLocalFilter).
 */
public class MSPThreadLocal {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private MSPThreadLocal() {
    }

    public static Map<String, Object> get() {
        return VALUES.get();
    }
}
