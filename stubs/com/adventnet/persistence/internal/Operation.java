// Replaces the data-access framework's Operation: the DataObject of the write running on this thread
// (interceptors see writes through DataAccess, not this object), so getDataObject() returns null.
package com.adventnet.persistence.internal;

import com.adventnet.persistence.DataObject;

public final class Operation {

    private static final ThreadLocal<DataObject> CURRENT = new ThreadLocal<>();

    private Operation() {
    }

    public static DataObject getDataObject() {
        return CURRENT.get();
    }
}
