// Replaces the data-access framework's QueryConstructor: joins between tables found from their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class QueryConstructor {

    private static final Logger LOGGER = Logger.getLogger(QueryConstructor.class.getName());

    private QueryConstructor() {
    }

    /** A foreign key between the table and any of the given tables (either direction), or null. */
    public static ForeignKeyDefinition getSuitableFK(List<String> tables, String table) {
        for (String t : tables) {
            ForeignKeyDefinition fk = fkBetween(t, table);
            if (fk != null) {
                return fk;
            }
        }
        return null;
    }

    public static ForeignKeyDefinition getSuitableFK(String table1, String table2) {
        return getSuitableFK(Collections.singletonList(table1), table2);
    }

    private static ForeignKeyDefinition fkBetween(String a, String b) {
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(a, b);
        if (fks.isEmpty()) {
            fks = MetaDataUtil.getForeignKeys(b, a);
        }
        return fks.isEmpty() ? null : fks.get(0);
    }

    private static String canonical(String table) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        return td == null ? table : td.getTableName();
    }

    private static Join join(String from, ForeignKeyDefinition fk, int type) {
        String[] fkCols = fk.getFkColumns().toArray(new String[0]);
        String[] refCols = fk.getFkRefColumns().toArray(new String[0]);
        if (fk.getSlaveTableName().equalsIgnoreCase(from)) {
            return new Join(canonical(from), canonical(fk.getMasterTableName()), fkCols, refCols, type);
        }
        return new Join(canonical(from), canonical(fk.getSlaveTableName()), refCols, fkCols, type);
    }

    /** Left joins that connect each table to an earlier one of the list through a foreign key. */
    public static List<Join> getJoins(List<String> tables) {
        List<Join> joins = new ArrayList<>();
        for (int i = 1; i < tables.size(); i++) {
            Join found = null;
            for (int k = 0; k < i && found == null; k++) {
                ForeignKeyDefinition fk = fkBetween(tables.get(k), tables.get(i));
                if (fk != null) {
                    found = join(tables.get(k), fk, Join.LEFT_JOIN);
                }
            }
            if (found == null) {
                LOGGER.log(Level.WARNING, "No foreign key joins {0} to {1}", new Object[] {tables.get(i), tables.subList(0, i)});
            } else {
                joins.add(found);
            }
        }
        return joins;
    }

    /** Joins the table to the query through the foreign key (left join when leftJoin, else inner). */
    public static void addJoin(SelectQuery query, String table, ForeignKeyDefinition fk, boolean leftJoin) {
        String other = fk.getSlaveTableName().equalsIgnoreCase(table) ? fk.getMasterTableName() : fk.getSlaveTableName();
        Join j = join(other, fk, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN);
        query.addJoin(j);
    }
}
