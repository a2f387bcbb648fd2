// Replaces the data-access framework's PersistenceUtil: reading a data dictionary file (here in the schema
// file's DDL format) and ordering tables parents first.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PersistenceUtil {

    private PersistenceUtil() {
    }

    public static DataDictionary getDataDictionary(URL url) throws DataAccessException {
        try (InputStream in = url.openStream()) {
            return DataDictionary.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new DataAccessException("Cannot read data dictionary " + url + ": " + e.getMessage(), e);
        }
    }

    /** The tables, each after the listed tables it refers to. */
    public static List<String> sortTables(List<String> tableNames) {
        return MetaDataUtil.sortTables(tableNames);
    }
}
