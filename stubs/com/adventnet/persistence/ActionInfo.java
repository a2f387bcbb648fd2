// Replaces the data-access framework's ActionInfo: one pending operation of a DataObject (its row; the
// row's getOperationIndex() tells insert/update/delete).
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Row row;
    private final int operation;

    public ActionInfo(Row row, int operation) {
        this.row = row;
        this.operation = operation;
    }

    public Row getValue() {
        return row;
    }

    public int getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return operation + ":" + row;
    }
}
