// Replaces the data-access framework's DeleteUtil: runs a DeleteQuery.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

public final class DeleteUtil {

    private DeleteUtil() {
    }

    public static int executeDelete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }
}
