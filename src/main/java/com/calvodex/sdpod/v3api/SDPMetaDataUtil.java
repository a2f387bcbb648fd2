package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;

/**
 * Query helpers over the table metadata for the v3 framework.
 */
public class SDPMetaDataUtil {

    /** A query over the tables (the first is the base, each other one joined to an earlier one by a foreign key). */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        for (Join join : QueryConstructor.getJoins(tables)) {
            query.addJoin(join);
        }
        return query;
    }

    /** The query with all its select columns removed. */
    public static SelectQuery removeSelectColumns(SelectQuery query) {
        for (Column column : new ArrayList<>(query.getSelectColumns())) {
            query.removeSelectColumn(column);
        }
        return query;
    }

    /** The column of the child table that refers to the parent table (the first column of their foreign key). */
    public static String getReferringColumnName(String parentTableName, String childTableName, Object parentEntity) {
        List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTableName, childTableName);
        if (foreignKeys == null || foreignKeys.isEmpty()) {
            return null;
        }
        return foreignKeys.get(0).getFkColumns().get(0);
    }
}
