// Replaces the data-access framework's PersistenceInitializer: the id of a named module, from the
// project's Module table (MODULEID, MODULENAME), or null when unknown.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public final class PersistenceInitializer {

    private PersistenceInitializer() {
    }

    public static Long getModuleId(String moduleName) throws DataAccessException {
        if (MetaDataUtil.getTableDefinitionByName("Module") == null) {
            return null;
        }
        DataObject d = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
        Row r = d.getFirstRow("Module");
        return r == null ? null : r.getLong("MODULE_ID");
    }
}
