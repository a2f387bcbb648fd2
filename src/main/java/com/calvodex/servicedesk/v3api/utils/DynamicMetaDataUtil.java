package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tables made while the program runs (for example the monthly user-audit tables): created with their generated
 * primary key, then given columns, foreign keys and indexes one by one. Each table and its changes are registered
 * with the schema metadata, so the persistence reads and writes them like the tables of the schema file.
 */
public class DynamicMetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(DynamicMetaDataUtil.class.getName());

    /** Foreign key type: deleting the referenced row deletes the referring rows. */
    private static final int ON_DELETE_CASCADE = 1;

    private DynamicMetaDataUtil() {
    }

    /**
     * Creates the table with a generated BIGINT primary key column; nothing happens when it exists.
     *
     * @param tableDisplayName not kept (the table is known by its name)
     * @param isCommonTable    false: the table is the current portal's
     * @param moduleName       the module the table is registered under
     */
    public static void createDynamicTable(String tableName, String tableDisplayName, String pkColumn, boolean isCommonTable, String moduleName) throws Exception {
        TableDefinition tableDefinition = new TableDefinition(tableName);
        ColumnDefinition pk = new ColumnDefinition(pkColumn, "BIGINT", -1, null, false);
        pk.setUniqueValueGeneration(new UniqueValueGeneration(tableName + "." + pkColumn));
        pk.setKey(true);
        tableDefinition.addColumnDefinition(pk);
        tableDefinition.getPrimaryKey().setName(tableName + "_PK");
        tableDefinition.getPrimaryKey().setTableName(tableName);
        tableDefinition.getPrimaryKey().getColumnList().add(pkColumn);
        DataAccessUtil.getInstance().createTable(moduleName, tableDefinition);
        LOGGER.log(Level.INFO, "Created the table {0}", tableName);
    }

    /**
     * Adds the column; dataType as the schema metadata names them (BIGINT, CHAR, BOOLEAN, ...), maxLength -1 for
     * text without a limit.
     */
    public static void addDynamicColumn(String tableName, String columnName, String dataType, int maxLength, String defaultValue, boolean nullable) throws Exception {
        ColumnDefinition column = new ColumnDefinition(columnName, dataType, "CHAR".equalsIgnoreCase(dataType) ? maxLength : -1, defaultValue, nullable);
        column.setTableName(tableName);
        ResourcesUtil.getInstance().alterTable(new AlterTableQueryImpl(tableName, column));
    }

    /**
     * Makes the column refer to the referenced table's column (type 1: the referring rows go with the referenced
     * row).
     */
    public static void addForeignKey(String tableName, String referencedTable, String columnName, String referencedColumn, int type) throws Exception {
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        String fkName = tableName + "_" + columnName + "_FK";
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(fkName);
        fk.setSlaveTableName(tableDefinition.getTableName());
        fk.setMasterTableName(MetaDataUtil.getTableDefinitionByName(referencedTable).getTableName());
        fk.childColumnNames().add(columnName);
        fk.parentColumnNames().add(referencedColumn);
        if (type == ON_DELETE_CASCADE) {
            fk.setOnDelete("CASCADE");
        }
        SDQueryExecutor.execUpdate("ALTER TABLE " + SQLGenerator.name(tableDefinition.getTableName()) + " ADD CONSTRAINT " + SQLGenerator.name(fkName)
                + " FOREIGN KEY (" + SQLGenerator.name(columnName) + ") REFERENCES " + SQLGenerator.name(fk.getMasterTableName())
                + " (" + SQLGenerator.name(referencedColumn) + ")" + (fk.getOnDelete() != null ? " ON DELETE " + fk.getOnDelete() : ""));
        tableDefinition.getForeignKeyList().add(fk);
        // Registers the changed definition again, so that the key is known after a restart as well.
        DataAccessUtil.getInstance().createTable(null, tableDefinition);
    }

    /**
     * Drops the column from the table and its metadata; nothing happens when the table does not have it.
     */
    public static void removeColumn(String tableName, String columnName) throws Exception {
        ResourcesUtil.getInstance().alterTable(new AlterTableQueryImpl(tableName, columnName, AlterTableQueryImpl.DELETE_COLUMN));
        LOGGER.log(Level.INFO, "Removed the column {0} of the table {1}", new Object[]{columnName, tableName});
    }

    /**
     * Drops the foreign keys of the table that start at the column.
     */
    public static void removeForeignKeys(String tableName, String columnName) throws Exception {
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefinition == null) {
            return;
        }
        List<String> fkNames = new ArrayList<>();
        for (ForeignKeyDefinition fk : tableDefinition.getForeignKeyList()) {
            for (String fkColumn : fk.getFkColumns()) {
                if (fkColumn.equalsIgnoreCase(columnName)) {
                    fkNames.add(fk.getName());
                }
            }
        }
        for (String fkName : fkNames) {
            AlterTableQueryImpl alterQuery = new AlterTableQueryImpl(tableName, AlterTableQueryImpl.DELETE_CONSTRAINT);
            alterQuery.setConstraintName(fkName);
            ResourcesUtil.getInstance().alterTable(alterQuery);
            LOGGER.log(Level.INFO, "Removed the foreign key {0} of the table {1}", new Object[]{fkName, tableName});
        }
    }

    /**
     * The table that maps the inline images (MediaDetails) of a module's HTML fields to its records
     * ("MediaMapping_<module id>", "MediaMapping" for no module), created with its columns MAPPING_ID, MEDIAID,
     * ENTITYID and FIELD_ID when it does not exist yet.
     */
    public static String getMediaMappingTable(Long entityId) throws Exception {
        String tableName = entityId == null ? "MediaMapping" : "MediaMapping_" + entityId;
        if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
            synchronized (DynamicMetaDataUtil.class) {
                if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
                    createDynamicTable(tableName, tableName, "MAPPING_ID", true, "v3api");
                    addDynamicColumn(tableName, "MEDIAID", "BIGINT", -1, null, false);
                    addDynamicColumn(tableName, "ENTITYID", "BIGINT", -1, null, true);
                    addDynamicColumn(tableName, "FIELD_ID", "BIGINT", -1, null, true);
                    addForeignKey(tableName, "MediaDetails", "MEDIAID", "MEDIAID", ON_DELETE_CASCADE);
                }
            }
        }
        return tableName;
    }

    /**
     * Indexes the column.
     */
    public static void addIndexColumn(String tableName, String columnName) throws Exception {
        List<String> columns = new ArrayList<>();
        columns.add(columnName);
        addCompositeIndex(tableName, columns, tableName + "_" + columnName + "_IDX");
    }

    /**
     * Indexes the columns together, in the given order, under the index name.
     */
    public static void addCompositeIndex(String tableName, List<String> columnNames, String indexName) throws Exception {
        List<String> columns = new ArrayList<>();
        for (String columnName : columnNames) {
            columns.add(SQLGenerator.name(columnName));
        }
        SDQueryExecutor.execUpdate("CREATE INDEX IF NOT EXISTS " + SQLGenerator.name(indexName) + " ON " + SQLGenerator.name(tableName)
                + " (" + String.join(", ", columns) + ")");
    }
}
