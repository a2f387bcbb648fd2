// Replaces the data-access framework's ModifyPersistenceRequest: a write request carrying its DataObject
// or UpdateQuery.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

public class ModifyPersistenceRequest extends PersistenceRequest {

    private final DataObject dataObject;
    private final UpdateQuery updateQuery;

    public ModifyPersistenceRequest(int operationType, DataObject dataObject, UpdateQuery updateQuery) {
        super(operationType);
        this.dataObject = dataObject;
        this.updateQuery = updateQuery;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public UpdateQuery getUpdateQuery() {
        return updateQuery;
    }
}
