package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Helpers over the personality of a record: the DataObject that holds the record's main row and the rows of its
 * child (mapping) tables, written together.
 */
public class SDPersonalityUtil {

    private SDPersonalityUtil() {
    }

    /**
     * Adds a child row (for example a mapping row to a parent record) to the record's DataObject; the row is
     * written with the record.
     */
    public static void addChildRowIntoDO(DataObject entityDO, Row childRow) throws DataAccessException {
        entityDO.addRow(childRow);
    }
}
