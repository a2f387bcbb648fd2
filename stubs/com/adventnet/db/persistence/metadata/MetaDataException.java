// Replaces the data-access framework's checked metadata exception; a DataAccessException so callers
// declaring either one compile.
package com.adventnet.db.persistence.metadata;

import com.adventnet.persistence.DataAccessException;

public class MetaDataException extends DataAccessException {
    public MetaDataException(String message) {
        super(message);
    }
}
