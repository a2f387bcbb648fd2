package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {

    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    private WhereExpression getUserWhereExpression(String tableName, String tableAlias, Vector tableList) throws Exception {
        boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
        boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);

        String criteriaColumn = null;
        // A relationship from SDUser wins for every table, AaaAccount and AaaContactInfo included.
        // The Aaa fallbacks apply only when SDUser has none.
        Map relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
        if(relationshipColumns.size() > 0) {
            criteriaColumn = (String)relationshipColumns.get(tableName);
        } else if(isAaaAccountTable) {
            criteriaColumn = (String)getRelationshipColumns("AaaLogin", tableName, false).get(tableName);
        } else if(isAaaContactInfoTable) {
            criteriaColumn = (String)getRelationshipColumns("AaaUserContactInfo", tableName, false).get(tableName);
        } else {
            criteriaColumn = (String)getRelationshipColumns("AaaUser", tableName, false).get(tableName);
        }

        // <alias>.<column> IN (SELECT <id column> FROM PortalUsers WHERE HELPDESKID = <helpdesk>) [OR <alias>.<column> = <system user>] OR <alias>.<column> IS NULL
        WhereItem portalWhereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableAlias);
        leftTableColumn.setColumnName(criteriaColumn);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        portalWhereItem.setLeftWhereExp(leftWhereColumn);
        portalWhereItem.setOperator("IN");
        SelectQueryStatement portalStatement = new SelectQueryStatement();
        TableColumn tableColumn = new TableColumn();
        // The selected id must be the same kind of id that criteriaColumn holds. LOGIN_ID and
        // CONTACTINFO_ID come through the AaaLogin / AaaUserContactInfo join added below, so this
        // choice and that join must change together.
        if(isAaaAccountTable) {
            tableColumn.setColumnName("LOGIN_ID");
        } else if(isAaaContactInfoTable) {
            tableColumn.setColumnName("CONTACTINFO_ID");
        } else {
            tableColumn.setColumnName("USERID");
        }
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        SelectColumn portalSelectColumn = new SelectColumn();
        portalSelectColumn.setColumnExpression(columnExpression);
        Vector selectItemList = new Vector(1);
        selectItemList.add(portalSelectColumn);
        SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT");
        selectStatement.setSelectItemList(selectItemList);
        portalStatement.setSelectStatement(selectStatement);
        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalUsers");
        Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        if(isAaaAccountTable || isAaaContactInfoTable) {
            tableListVector.add(getJoinTableForReportCriteria(tableName));
        }

        FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM");
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);
        WhereExpression portalWhereExpression = new WhereExpression();
        portalWhereExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
        portalStatement.setWhereExpression(portalWhereExpression);
        portalWhereItem.setRightWhereSubQuery(portalStatement);

        WhereExpression whereExpression = new WhereExpression();
        whereExpression.addWhereItem(portalWhereItem);

        // OR <alias>.<column> = <system user>, only when no portal user/technician table is joined
        if(!isTableAlreadyJoined(tableList, "PortalUsers") && !isTableAlreadyJoined(tableList, "PortalTechnicians") && !isAaaAccountTable && !isAaaContactInfoTable) {
            whereExpression.addOperator("OR");
            whereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, String.valueOf(MDHUsers.getInstance().getSystemUser()), "="));
        }

        // Keeps rows whose user column is empty from being filtered out.
        whereExpression.addOperator("OR");
        whereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, "NULL", "IS"));
        return whereExpression;
    }

    /**
     * Only meaningful for AaaAccount and AaaContactInfo. For any other name the join table and its
     * condition stay null, so call it only for those two, as getUserWhereExpression does.
     */
    private FromTable getJoinTableForReportCriteria(String tableName) {
        boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
        boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);

        WhereItem joinWhereItem = null;
        if(isAaaAccountTable) {
            // Links each portal user to its login row so the subquery can return LOGIN_ID.
            joinWhereItem = constructWhereItem("PortalUsers", "USERID", "AaaLogin", "USER_ID", "=");
        } else if(isAaaContactInfoTable) {
            joinWhereItem = constructWhereItem("PortalUsers", "USERID", "AaaUserContactInfo", "USER_ID", "=");
        }

        Vector joinWhereItems = new Vector(1);
        joinWhereItems.add(joinWhereItem);

        String joinTableName = null;
        if(isAaaAccountTable) {
            joinTableName = "AaaLogin";
        } else if(isAaaContactInfoTable) {
            joinTableName = "AaaUserContactInfo";
        }
        FromTable fromTable = constructInnerJoinFromTable(joinTableName, joinWhereItems);
        return fromTable;
    }

    /**
     * Builds "INNER JOIN <table> ON <items>". The callers here pass a single condition.
     */
    private FromTable constructInnerJoinFromTable(String joinTableName, Vector joinWhereItems) {
        FromTable joinTable = new FromTable();
        joinTable.setTableName(joinTableName);
        joinTable.setJoinClause("INNER JOIN");
        WhereExpression joinWhereExpression = new WhereExpression();
        joinWhereExpression.setWhereItem(joinWhereItems);
        Vector joinExpressions = new Vector(1);
        joinExpressions.add(joinWhereExpression);
        joinTable.setJoinExpression(joinExpressions);
        joinTable.setOnOrUsingJoin("ON");
        return joinTable;
    }

    /**
     * A null table name inserts the column string as a raw token, so either side can be a literal
     * or an unqualified name. For example, ("PortalUsers", "USERID", "AaaLogin", "USER_ID", "=")
     * gives PortalUsers.USERID = AaaLogin.USER_ID.
     */
    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator) {
        WhereItem whereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        WhereColumn rightWhereColumn = new WhereColumn();
        Vector leftWhereColumnExpression = new Vector(1);
        if(leftTableName == null) {
            leftWhereColumnExpression.add(leftColumnName);
        } else {
            TableColumn leftTableColumn = new TableColumn();
            leftTableColumn.setTableName(leftTableName);
            leftTableColumn.setColumnName(leftColumnName);
            leftWhereColumnExpression.add(leftTableColumn);
        }
        leftWhereColumn.setColumnExpression(leftWhereColumnExpression);

        whereItem.setOperator(operator);
        Vector rightWhereColumnExpression = new Vector(1);
        if(rightTableName == null) {
            rightWhereColumnExpression.add(rightColumnName);
        } else {
            TableColumn rightTableColumn = new TableColumn();
            rightTableColumn.setTableName(rightTableName);
            rightTableColumn.setColumnName(rightColumnName);
            rightWhereColumnExpression.add(rightTableColumn);
        }
        rightWhereColumn.setColumnExpression(rightWhereColumnExpression);

        whereItem.setLeftWhereExp(leftWhereColumn);
        whereItem.setRightWhereExp(rightWhereColumn);
        return whereItem;
    }

    /**
     * Rewrites every plain-named FROM table in place to its dynamic name and returns a map from
     * alias to rewritten name. The map ignores case, so "T1" and "t1" find the same table. Derived
     * tables (non-String names) are neither renamed nor recorded.
     */
    private TreeMap<String, String> updateJoinRelationshipForNativeSQL(Vector fromTableList, LinkedHashMap<String, String> joinMap, LinkedHashMap<String, Boolean> tableRelationshipMap) throws Exception {
        TreeMap<String, String> aliasMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        for (Object fromTableObject : fromTableList) {
            if (fromTableObject instanceof FromTable) {
                FromTable fromTable = (FromTable) fromTableObject;
                Object tableObject = fromTable.getTableName();
                if (tableObject instanceof String) {
                    String tableName = ((String) tableObject).trim();
                    tableName = getDynamicTableName(getDefinedTableName(tableName));
                    fromTable.setTableName(tableName);
                    String aliasName = fromTable.getAliasName();
                    if (aliasName != null) {
                        aliasMap.put(aliasName, fromTable.getTableName().toString());
                    }

                    // The alias map is filled before this call. The per-table pass therefore sees
                    // this table's alias and those of earlier tables, but not the aliases of
                    // tables later in the list.
                    updateJoinRelationshipForNativeSQL(fromTable, joinMap, tableRelationshipMap, aliasMap);
                }
            }
        }
        return aliasMap;
    }

    /**
     * A qualifier found in aliasMap is an alias and is left as is. Any other qualifier is taken as
     * a table name and rewritten. Only TableColumns sitting directly in a select column's
     * expression are visited.
     */
    private void updateSelectColumnsHelpdeskCriteria(Vector selectColumnList, TreeMap<String, String> aliasMap) throws Exception {
        for (int selectIter = 0; selectIter < selectColumnList.size(); selectIter++) {
            SelectColumn selectColumn = (SelectColumn) selectColumnList.get(selectIter);
            Vector columnExpression = selectColumn.getColumnExpression();
            for (int columnIter = 0; columnIter < columnExpression.size(); columnIter++) {
                Object columnObject = columnExpression.get(columnIter);
                if (columnObject instanceof TableColumn) {
                    TableColumn columnTable = ((TableColumn) columnObject);
                    if (columnTable.getTableName() != null) {
                        if (aliasMap.get(columnTable.getTableName()) == null) {
                            columnTable.setTableName(getDynamicTableName(columnTable.getTableName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips double quotes from table names, aliases and ON-clause column references, changing the
     * FromTable objects in place. On any exception it logs and returns the vector as processed so
     * far. A null vector comes back as null.
     */
    public Vector<FromTable> removeQuotes(Vector<FromTable> vector){
    try{
        for(int i=0; i<vector.size(); i++){
            FromTable fromTable = vector.get(i);
            Object table = fromTable.getTableName();
            if(!(table instanceof SelectQueryStatement)){
                String tableName = table.toString();
                String upperCase = tableName.toUpperCase();
                // Names that look like inline SELECT text keep their quotes, so quoted literals
                // inside them survive. This is a substring test, so any name containing "FROM" or
                // "SELECT" is skipped as well.
                if(!(upperCase.contains("SELECT") || upperCase.contains("FROM"))){
                    fromTable.setTableName(tableName.replace("\"", ""));
                }
            }
            String aliasName = fromTable.getAliasName();
            if(aliasName != null){
                fromTable.setAliasName(aliasName.replace("\"",""));
            }
            Vector joinExp = fromTable.getJoinExpression();
            if(joinExp != null){
                for(int joinExpIter = 0; joinExpIter < joinExp.size(); joinExpIter++){
                    Object exp = joinExp.get(joinExpIter);
                    if(exp instanceof WhereExpression){
                        WhereExpression whereExpression = (WhereExpression) exp;
                        Vector whereItems = whereExpression.getWhereItems();
                        for(int whereIter = 0; whereIter < whereItems.size(); whereIter++){
                            Object where = whereItems.get(whereIter);
                            if(where instanceof WhereItem){
                                WhereItem whereItem = (WhereItem) where;
                                WhereColumn[] whereColumns = new WhereColumn[2];
                                whereColumns[0] = whereItem.getLeftWhereExp();
                                whereColumns[1] = whereItem.getRightWhereExp();
                                for(int whereColIter = 0; whereColIter < whereColumns.length; whereColIter++){
                                    WhereColumn whereColumn = whereColumns[whereColIter];
                                    if(whereColumn != null){
                                        Vector colExp = whereColumn.getColumnExpression();
                                        for(int leftIter = 0; leftIter < colExp.size(); leftIter++){
                                            Object column = colExp.get(leftIter);
                                            if(column instanceof TableColumn){
                                                TableColumn tableColumn = (TableColumn) column;
                                                String columnTable = tableColumn.getTableName();
                                                String columnName = tableColumn.getColumnName();
                                                if(columnTable != null){
                                                    tableColumn.setTableName(columnTable.replace("\"",""));
                                                }
                                                if(columnName != null){
                                                    tableColumn.setColumnName(columnName.replace("\"",""));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
            vector.set(i,fromTable);
        }
    }catch (Exception e){
        e.printStackTrace();
        out.log(Level.INFO,"exception occured while removing quotes in the FromTable");
    }
    return vector;
}

    /**
     * Each UDF table is checked in turn, and the first violation throws.
     */
    protected void checkForOtherPortalFields(SelectQueryStatement  selectQuery) throws Exception {
        String [] tableList = {"UserAdditionalFields","DepartmentAdditionalFields"};
        for(String table: tableList) {
            checkForOtherPortalFields(selectQuery, table);
        }
    }

    /**
     * Rejects select lists that read columns of the given UDF table which are unregistered in
     * ColumnAliases, unqualified or starred. Returns before any lookup when that table is not in
     * FROM.
     */
    protected void checkForOtherPortalFields(SelectQueryStatement  selectQuery, String udfTableName) throws Exception {
        FromClause fromClause = selectQuery.getFromClause();
        if(fromClause != null)
        {
            Vector tableList = removeQuotes(fromClause.getFromItemList());
            HashMap<String,String> aliasMap = new HashMap<String,String>(2);
            boolean containsAdditionalFields = false;
            for(Object object : tableList) {
                if(object instanceof FromTable) {
                    FromTable fromTable = ((FromTable)object);
                    String tableName = fromTable.getTableName().toString().trim();
                    // Normalised so that quoted, bracketed or mixed-case spellings compare equal.
                    // The alias keys below use the same form.
                    tableName = removeSquareBrackets(removeColumnQuotes(tableName)).trim().toLowerCase();
                    String aliasName = fromTable.getAliasName();
                    if (tableName.equalsIgnoreCase(udfTableName)) {
                        containsAdditionalFields = true;
                        // The alias is mandatory because columnCheck ties a column to the UDF
                        // table only through its qualifier.
                        if (aliasName == null) {
                            throw new Exception("Please use alias for " + udfTableName + " table");
                        }
                    }
                    if(aliasName != null) {
                        aliasName = removeSquareBrackets(removeColumnQuotes(aliasName.trim()));
                        aliasMap.put(aliasName.trim().toLowerCase(),tableName);
                    }else{
                        // Unaliased tables are keyed by their normalised name, so a qualifier that
                        // is the bare table name also resolves.
                        aliasMap.put(tableName,tableName);
                    }
                }
            }

            if (containsAdditionalFields == false) {
                return;
            }

            CacheRepository cacheRepository = CacheManager.getCacheRepository();
            // Allowed names are cached per UDF table and per helpdesk and registered against
            // ColumnAliases. When there is no cache repository, the query below runs on every
            // call.
            ArrayList<String> fields = cacheRepository != null ? (ArrayList<String>) cacheRepository.getFromCache("CurrentPortalUDF_" + udfTableName + MDHThreadLocal.getHelpdesk()) : null;
            if(fields == null) {
                SelectQueryImpl fieldQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
                fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
                fieldQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),udfTableName,2));
                DataObject fieldDO = PersistenceUtil.getPurePersistenceLite().get(fieldQuery);
                fields = new ArrayList<String>();
                Iterator<Row> rowIter = fieldDO.getRows("ColumnAliases");
                while(rowIter.hasNext()) {
                    Row row = rowIter.next();
                    // Lowercased because isThisPortalField compares them against a lowercased
                    // field name.
                    fields.add(row.get("COLUMNNAME").toString().toLowerCase());
                }
                if(cacheRepository != null) {
                    cacheRepository.addToCache("CurrentPortalUDF_" + udfTableName + MDHThreadLocal.getHelpdesk(), fields, Collections.singletonList("ColumnAliases"));
                }
            }

            // check select statement
            Vector columnList = selectQuery.getSelectStatement().getSelectItemList();
            for(Object column : columnList) {
                columnCheck(column, aliasMap, fields, udfTableName);
            }
        }
    }

    /**
     * Walks one select item recursively and throws on the first violation. Null items and types
     * not listed here fall through without any check, and that includes the SelectQueryStatement
     * of a subquery.
     */
    private void columnCheck(Object column, HashMap<String, String> aliasMap, List fields, String udfTableName) throws Exception {
        boolean isUAFTablePresent = false;
        boolean isDeptAFTablePresent = false;

        // Sets the flag for the table being checked when it appears in FROM. Reached from
        // checkForOtherPortalFields, that is always the case.
        for (String table_name : aliasMap.values()) {
            if (!udfTableName.equalsIgnoreCase(table_name)) {
                continue;
            }

            if ("UserAdditionalFields".equalsIgnoreCase(udfTableName)) {
                isUAFTablePresent = true;
            } else if ("DepartmentAdditionalFields".equalsIgnoreCase(udfTableName)) {
                isDeptAFTablePresent = true;
            }
            break;
        }

        if(column instanceof TableColumn) {
            TableColumn tableColumn = (TableColumn)column;
            String tempAliasName = tableColumn.getTableName();
            String tableName = null;
            if(tempAliasName != null) {
                // Normalised the same way as the alias keys, so "[U]", "\"U\"" and "u" all reach
                // the same entry.
                tableName = aliasMap.get(removeSquareBrackets(removeColumnQuotes(tempAliasName.trim())).trim().toLowerCase());
            }

            String columnName = tableColumn.getColumnName().trim();
            // An unqualified column, or one whose qualifier is not in aliasMap, is rejected when
            // its name matches any column of the UDF table definition, because its table cannot be
            // resolved from aliasMap.
            if(tableName == null && (isUAFTablePresent || isDeptAFTablePresent) && columnName != null) {
                if(MetaDataUtil.getTableDefinitionByName(udfTableName).getColumnNames().stream()
                        .anyMatch(udfColumnName -> udfColumnName.equalsIgnoreCase(removeSquareBrackets(removeColumnQuotes(columnName))))) {
                    throw new Exception("Please use alias for all table column while querying " + udfTableName + " table");
                }
            }

            if (udfTableName.equalsIgnoreCase(tableName)) {
                isThisPortalField(columnName , fields, udfTableName);
            }
        } else if(column instanceof SelectColumn) {
            SelectColumn selectColumn = (SelectColumn) column;
            Vector columnExpression = selectColumn.getColumnExpression();
            // "*" and "alias.*" parse into at most two items, one of them the String "*" or ".*".
            // Any such star is rejected once the UDF table is in the query, whichever table it
            // belongs to, so "t.*" on another table still throws.
            if(columnExpression != null && columnExpression.size() <= 2 && columnExpression.stream().filter(obj -> obj instanceof String).anyMatch(obj -> obj.equals("*") || obj.equals(".*")))
            {
                String selectColumnExpressionString = selectColumn.toString();
                selectColumnExpressionString = selectColumnExpressionString != null ? selectColumnExpressionString.trim() : null;
                // With a trailing comma separator the string form ends in ",", so "u.*," is cut to
                // "u.*" before the checks below.
                if(",".equals(selectColumn.getEndsWith()) && selectColumnExpressionString != null) {
                    selectColumnExpressionString = selectColumnExpressionString.substring(0, selectColumnExpressionString.lastIndexOf(","));
                }
                if ("*".equals(selectColumnExpressionString)) {
                    isThisPortalField(selectColumnExpressionString, fields, udfTableName);
                }

                if (selectColumnExpressionString != null && selectColumnExpressionString.contains(".*")) {
                    isThisPortalField(selectColumnExpressionString, fields, udfTableName);
                }
            }
            // Recursion still runs after the star check, so columns nested in the expression are
            // checked too.
            columnCheck(columnExpression, aliasMap, fields, udfTableName);
        }
        else if(column instanceof FunctionCalls) {
            FunctionCalls functionCalls = (FunctionCalls)column;
            columnCheck(functionCalls.getFunctionArguments(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhenStatement) {
            WhenStatement whenStatement = (WhenStatement)column;
            columnCheck(whenStatement.getThenStatement(), aliasMap, fields, udfTableName);
            columnCheck(whenStatement.getWhenCondition(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement)column;
            columnCheck(caseStatement.getElseStatement(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getFunctionCall(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getCaseCondition(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getWhenClauseList(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereExpression) {
            WhereExpression whereExpression = (WhereExpression)column;
            columnCheck(whereExpression.getWhereItems(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereColumn) {
            WhereColumn whereColumn = (WhereColumn)column;
            columnCheck(whereColumn.getColumnExpression(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereItem) {
            WhereItem whereItem = (WhereItem)column;
            columnCheck(whereItem.getLeftWhereExp(), aliasMap, fields, udfTableName);
            columnCheck(whereItem.getRightWhereExp(), aliasMap, fields, udfTableName);
            columnCheck(whereItem.getRightWhereSubQuery(), aliasMap, fields, udfTableName);
        } else if(column instanceof Vector) {
            Vector columns = (Vector)column;
            for(Object object : columns) {
                columnCheck(object, aliasMap, fields, udfTableName);
            }
        }
    }

    /**
     * Throws for a star. Also throws for a name that, once quotes and brackets are stripped,
     * matches none of the lowercased ColumnAliases names.
     */
    private void isThisPortalField(String field, List fields, String udfTableName) throws Exception {
        if("*".equals(field) || (field != null && !field.isEmpty() && field.contains(".*"))) {
            throw new Exception("All columns (*) not allowed when " + udfTableName + " table is used");
        }

        String tempField = field.trim().toLowerCase();
        boolean isFieldPresent = false;
        for(Object temp : fields){
            if(removeSquareBrackets(removeColumnQuotes(tempField)).trim().equals(temp.toString())) {
                isFieldPresent = true;
                break;
            }
        }
        if(isFieldPresent == false){
            throw new Exception("Column not found: "+field);
        }
    }

    /**
     * Strips one outer pair only when both ends are present: "[Name]" becomes "Name", while
     * "[Name" is unchanged. The value must not be null.
     */
    private static String removeSquareBrackets(String value) {
        if(value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(value.indexOf("[") + 1, value.lastIndexOf("]"));
        }
        return value;
    }
}
