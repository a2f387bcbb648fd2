package com.calvodex.servicedesk.reports.apifw.migrate;

/**
 * A legacy report column as "Table.COLUMN", with the table and column it refers to (a lookup), if any.
 */
public class MetaColumnInfo {

    public String table;
    public String column;
    public String referTable;
    public String referColumn;

    public MetaColumnInfo() {
    }

    public MetaColumnInfo(String table, String column, String referTable, String referColumn) {
        this.table = table;
        this.column = column;
        this.referTable = referTable;
        this.referColumn = referColumn;
    }
}
