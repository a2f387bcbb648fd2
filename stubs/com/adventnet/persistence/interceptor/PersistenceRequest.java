// Replaces the data-access framework's PersistenceRequest: what a write interceptor is shown (operation
// type 600..604 and the tables written). DataAccess shows one to each QueryInterceptor before a write.
package com.adventnet.persistence.interceptor;

import java.util.LinkedHashSet;
import java.util.Set;

public class PersistenceRequest {

    private final int operationType;
    private final Set<String> tableList = new LinkedHashSet<>();

    public PersistenceRequest(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public Set<String> getTableList() {
        return tableList;
    }
}
