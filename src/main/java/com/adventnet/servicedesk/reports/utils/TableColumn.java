package com.adventnet.servicedesk.reports.utils;

/**
 * A report column with the table it is read from: table name and alias, column name and alias, the display
 * name (and the API display name where set) and the data type name (RDTDefinition.TYPE_NAME).
 */
public class TableColumn {

    public String tableName;
    public String tableAlias;
    public String columnName;
    public String columnAlias;
    public String displayName;
    public String apiDisplayName;
    public String dataType;
}
