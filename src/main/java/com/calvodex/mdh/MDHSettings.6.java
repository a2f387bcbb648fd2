package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

public class MDHSettings {

    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;
    private List<String> mdhtables = null;
    private List<String> referredMDHTables = null;
    private List<String> commonMDHTables = new ArrayList<>();
    private List<String> readEnabledMDHTables = new ArrayList<>();
    private List<String> referredPKUserTables = new ArrayList<>();

    public String updateHelpdeskCriteriaForReport(String query) throws Exception {
        return updateHelpdeskCriteriaForReport(query, false);
    }

    /**
     * Parses the given SQL query and adds the helpdesk criteria to it.
     *
     * @param query
     * @throws Exception
     */

    public String updateHelpdeskCriteriaForReport(String query, boolean isInternalQuery) throws Exception {
        // Access is checked before the MDH test, so it applies even when the query is returned
        // unchanged.
        authorizePortalAccess();
        // Queries pass through unchanged when MDH is not set up, unless a helpdesk is being
        // created on a non-asset build.
        if (!isMDHSetup() && (!isHelpDeskCreationInProcess() || isAssetBuild)) {
            return query;
        }
        SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
        swisSQLAPI.setSQLString(query);
        // The query is parsed into a statement tree, rewritten in place and printed back as SQL.
        return updateHelpdeskCriteriaForReport(swisSQLAPI.parse(), isInternalQuery).toString();
    }

    /**
     * Walks the parsed statement recursively, rewriting nested subqueries wherever they appear and
     * returning the same node with criteria added.
     */
    private Object updateHelpdeskCriteriaForReport(Object object, boolean isInternalQuery) throws Exception {
        if (object instanceof SelectColumn) {
            SelectColumn selectColumn = (SelectColumn) object;
            Vector columnExpression = selectColumn.getColumnExpression();
            for (int columnIter = 0; columnIter < columnExpression.size(); columnIter++) {
                Object columnObject = columnExpression.get(columnIter);
                if (columnObject instanceof FunctionCalls) {
                    FunctionCalls function = (FunctionCalls) columnObject;
                    Vector arguments = function.getFunctionArguments();
                    for (int argumentIter = 0; argumentIter < arguments.size(); argumentIter++) {
                        // Function arguments may themselves hold subqueries, so each one is
                        // rewritten.
                        arguments.set(argumentIter, updateHelpdeskCriteriaForReport(arguments.get(argumentIter), isInternalQuery));
                    }
                } else if (columnObject instanceof SelectQueryStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof CaseStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof SelectColumn) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                }
            }
            return selectColumn;
        } else if (object instanceof FromTable) {
            // A bare FromTable gets criteria built into a throwaway expression, so only the table
            // itself is returned.
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        } else if (object instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement) object;
            caseStatement.setCaseCondition((WhereExpression) updateHelpdeskCriteriaForReport(caseStatement.getCaseCondition(), isInternalQuery));
            caseStatement.setWhenStatementList((Vector) updateHelpdeskCriteriaForReport(caseStatement.getWhenClauseList(), isInternalQuery));
        } else if (object instanceof WhenStatement) {
            WhenStatement whenStatement = (WhenStatement) object;
            whenStatement.setWhenCondition((WhereExpression) updateHelpdeskCriteriaForReport(whenStatement.getWhenCondition(), isInternalQuery));
            whenStatement.setThenStatement((SelectColumn) updateHelpdeskCriteriaForReport(whenStatement.getThenStatement(), isInternalQuery));
        } else if (object instanceof SelectQueryStatement) {
            SelectQueryStatement selectQuery = (SelectQueryStatement) object;
            checkForOtherPortalFields(selectQuery);
            //For UNION & UNION ALL queries the right-hand query is held in the SetOperatorClause
            SetOperatorClause operatorClause = selectQuery.getSetOperatorClause();
            if (operatorClause != null) {
                operatorClause.setSelectQueryStatement((SelectQueryStatement) updateHelpdeskCriteriaForReport(operatorClause.getSelectQueryStatement(), isInternalQuery));
            }
            Vector selectItemList = selectQuery.getSelectStatement().getSelectItemList();
            for (int selectIter = 0; selectIter < selectItemList.size(); selectIter++) {
                Object selectObject = selectItemList.get(selectIter);
                selectItemList.set(selectIter, updateHelpdeskCriteriaForReport(selectObject, isInternalQuery));
            }
            FromClause fromClause = selectQuery.getFromClause();
            if (fromClause != null) {
                Vector fromItemList = fromClause.getFromItemList();
                for (int fromIter = 0; fromIter < fromItemList.size(); fromIter++) {
                    Object fromObject = fromItemList.get(fromIter);
                    if (fromObject instanceof FromTable) {
                        FromTable fromTable = (FromTable) fromObject;
                        Object tableObject = fromTable.getTableName();
                        if (tableObject instanceof SelectQueryStatement) {
                            // setTableName takes the rewritten subquery as text, so it must be
                            // wrapped in parentheses again to stay a derived table.
                            fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableObject, isInternalQuery) + ")");
                            fromItemList.set(fromIter, fromTable);
                        } else if (tableObject instanceof String) {
                            String tableStr = (String) tableObject;
                            String upperCaseTableStr = tableStr.toUpperCase();
                            if (upperCaseTableStr.contains("SELECT") && upperCaseTableStr.contains("FROM")) {
                                // tableStr is statically a String, so this calls the public
                                // overload, which parses the text as a query before rewriting it.
                                fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableStr, isInternalQuery) + ")");
                                fromItemList.set(fromIter, fromTable);
                            }
                        }
                    }
                }
                fromClause.setFromItemList(fromItemList);
                LinkedHashMap<String, String> joinMap = new LinkedHashMap<>();
                LinkedHashMap<String, Boolean> tableRelationshipMap = new LinkedHashMap<>();
                Vector fromTableList = removeQuotes(fromClause.getFromItemList());
                // Fills joinMap (table to its base table) and tableRelationshipMap (keyed
                // "base_table") used below.
                TreeMap<String, String> aliasMap = updateJoinRelationshipForNativeSQL(fromTableList, joinMap, tableRelationshipMap);
                updateSelectColumnsHelpdeskCriteria(selectItemList, aliasMap);
                WhereExpression whereExpression = selectQuery.getWhereExpression();
                // An existing condition is wrapped in braces and nested so that criteria ANDed on
                // later cannot bind inside an OR it holds: "a=1 OR b=2" becomes "(a=1 OR b=2) AND
                // ...".
                if (whereExpression == null) {
                    whereExpression = new WhereExpression();
                }else{
                    Vector whereItems = new Vector();
                    whereExpression.addOpenBrace("(");
                    whereExpression.addCloseBrace(")");
                    whereItems.add(whereExpression);
                    WhereExpression newWhereExpression = new WhereExpression();
                    newWhereExpression.setWhereItem(whereItems);
                    whereExpression = newWhereExpression;
                }
                // Names here come from the list after removeQuotes, so they are compared unquoted
                // against metadata table names.
                for (int tableIter = 0; tableIter < fromTableList.size(); tableIter++) {
                    Object tableObject = fromTableList.get(tableIter);
                    if (tableObject instanceof FromTable) {
                        FromTable fromTable = (FromTable) tableObject;
                        String baseTableName = fromTable.getTableName().toString();
                        String baseAliasName = fromTable.getAliasName();
                        baseAliasName = baseAliasName == null ? baseTableName : baseAliasName;
                        String tableName = fromTable.getTableName().toString();
                        // Internal queries skip the base-table lookup, so each table is judged on
                        // its own name.
                        String baseTable = isInternalQuery ? null : joinMap.get(tableName);
                        String aliasName = fromTable.getAliasName();
                        aliasName = aliasName != null ? aliasName : tableName;
                        boolean isBaseTableMDH = getReferredMDHTables().contains(baseTable);
                        boolean isTableMDH = getReferredMDHTables().contains(tableName);
                        boolean isUserBaseTable = referredPKUserTables.contains(baseTable);
                        if (!isBaseTableMDH) {
                            if (isTableMDH) { //MDH Tables
                                // CI reached through a user base table gets no helpdesk criteria.
                                if ("CI".equals(tableName) && isUserBaseTable) {
                                    continue;
                                }
                                fromTable = updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                            }
                            else if (!isUserBaseTable && referredPKUserTables.contains(tableName)) { //User tables

                                WhereExpression userExpression = getUserWhereExpression(tableName, aliasName, fromTableList);
                                Vector joinExpressionList = fromTable.getJoinExpression();

                                // A single null entry makes the loop below run once and take the
                                // where-clause branch.
                                if(joinExpressionList == null){
                                    //No join expression: the user criteria goes into the where clause
                                    joinExpressionList = new Vector(1);
                                    joinExpressionList.add(null);
                                }

                                for (Object joinObject : joinExpressionList) {
                                    if (joinObject instanceof WhereExpression) {
                                        WhereExpression joinExpression = (WhereExpression) joinObject;// Join
                                        joinExpression.addWhereExpression(userExpression);
                                        joinExpression.addOperator("AND");
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                    }
                                    else { //Its only Where Clause
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                        // AND is added only when the where clause already has
                                        // items, so a query without WHERE does not start with AND.
                                        if(!whereExpression.getWhereItems().isEmpty()) {
                                            whereExpression.addOperator("AND");    //where clause
                                        }
                                        whereExpression.addWhereExpression(userExpression);
                                        selectQuery.setWhereExpression(whereExpression);
                                    }
                                }
                            }
                        } else { //MDH Base Tables
                            if(isTableMDH) { //MDH Tables
                                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                                // Under an MDH base table a joined MDH table is filtered only if
                                // its HELPDESKID can be null, or if the relationship map marks the
                                // base_table pair as false.
                                if((mdhtables.contains(tableName) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) || !tableRelationshipMap.get(baseTable + "_" + tableName)) {
                                    fromTable = updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                                }
                            }
                        }
                        // HelpDeskDetails is restricted to the row of the current helpdesk.
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            if (whereExpression.getWhereItems() != null && !whereExpression.getWhereItems().isEmpty()) {
                                whereExpression.addOperator("AND");
                            }
                            whereExpression.addWhereItem(constructWhereItem(baseAliasName, "ID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            boolean isAAAUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            boolean isAAAAccountBaseTable = "AaaAccount".equalsIgnoreCase(baseTableName);
                            boolean isAAALoginTable = "AaaLogin".equalsIgnoreCase(baseTableName);
                            boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(baseTableName);
                            // The AAA tables get user criteria below instead of helpdesk criteria.
                            if (!isAAAUserBaseTable && !isAAAAccountBaseTable && !isAAALoginTable && !isAaaContactInfoTable) {
                                if (!isTableMDH && isBaseTableMDH) {
                                    updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                                }
                            }

                            if (referredPKUserTables.contains(baseTableName) ||
                                    isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) { //User tables
                                if(isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) {
                                    if(!whereExpression.getWhereItems().isEmpty()) {
                                        whereExpression.addOperator("AND");   //where clause
                                    }
                                    WhereExpression userWhereExpression = getUserWhereExpression(baseTableName, baseAliasName, fromTableList);
                                    userWhereExpression.addOpenBrace("(");
                                    userWhereExpression.addCloseBrace(")");
                                    whereExpression.addWhereExpression(userWhereExpression);
                                }
                                // MSP/SCP licenses add further criteria for user tables.
                                if(MDHLicense.isMSPOrSCP()) {
                                    updateHelpdeskCriteriaForReportForMSP(baseTableName, baseAliasName, whereExpression, fromTableList, fromTable);
                                }
                            }
                        }
                        selectQuery.setWhereExpression(whereExpression);
                        // The possibly updated table is written back so setFromItemList below
                        // picks it up.
                        fromTableList.set(tableIter, fromTable);
                    }
                    // For internal queries only the first FROM entry is rewritten.
                    if(isInternalQuery){
                        break;
                    }
                }
                fromClause.setFromItemList(fromTableList);
                selectQuery.setFromClause(fromClause);
            }
            return selectQuery;
        } else if (object instanceof Vector) {
            // Lists such as WHEN clauses are rewritten element by element in place.
            Vector vector = ((Vector) object);
            for (int iter = 0; iter < vector.size(); iter++) {
                vector.set(iter, updateHelpdeskCriteriaForReport(vector.get(iter), isInternalQuery));
            }
        }
        return object;
    }

    /**
     * Appends helpdesk criteria for one table to whereExpression and returns the table unchanged;
     * with a null whereExpression the criteria go into a new expression that is not returned.
     */
    private FromTable updateHelpdeskCriteriaForReport(FromTable fromTable, WhereExpression whereExpression) throws Exception {
        List<String> allTables = (List) MetaDataUtil.getTableDefinitions().stream()
                .map(table -> ((TableDefinition)table).getTableName())
                .collect(Collectors.toList());

        // Convert lists to sets for faster lookups
        Set<String> mdhTables = new HashSet<>(getMDHTables());
        Set<String> referredMDHTables;
        Set<String> referredPKUserTables;
        try
        {
            referredMDHTables = new HashSet<>(getReferredMDHTables());
            referredPKUserTables = new HashSet<>(getReferredPKUserTables());
        }  catch (Exception e) {
            throw new RuntimeException("Error fetching referred tables", e);
        }

        // Tables that are neither MDH, referred MDH nor referred user tables are treated as common
        // and never filtered.
        List<String> commonNonMDHTables = allTables.stream()
                .filter(table -> !mdhTables.contains(table))
                .filter(table -> !referredMDHTables.contains(table))
                .filter(table -> !referredPKUserTables.contains(table))
                .collect(Collectors.toList());

        if(whereExpression == null) {
            whereExpression = new WhereExpression();
        }
        String tableName = fromTable.getTableName().toString();
        String aliasName = fromTable.getAliasName();
        aliasName = aliasName == null ? tableName : aliasName;
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefinition != null) {
            // These items are declared outside the key-column loop, so a value set for one
            // primary-key column carries over to the later columns of the same table.
            WhereItem mdhWhereItem = null;
            WhereItem nullWhereItem = null;
            WhereItem rangeWhereItem = null;
            // Asset builds, read-enabled MDH tables and common MDH tables are left unfiltered.
            if (!isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> pKeyColumns = tableDefinition.getPrimaryKey().getColumnList();
                for (String columnName : pKeyColumns) {
                    String checkTableName = tableDefinition.getTableName();
                    boolean containsMDHTable = mdhtables.contains(checkTableName);
                    boolean isNonMDHTable = commonNonMDHTables.stream().anyMatch(checkTableName::equalsIgnoreCase);
                    //Considering only generator and FK columns for Req/All Other Table's
                    if (tableDefinition.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null
                            && !isReferringMDHTable(tableDefinition, columnName) && !containsMDHTable || isNonMDHTable) {
                        continue;
                    } else {
                        if (containsMDHTable) {
                            // Common-data and org-admin modes see only shared rows (HELPDESKID IS
                            // NULL); otherwise rows of the current helpdesk OR shared rows are
                            // visible.
                            if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                                mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            } else {
                                Long helpdeskId = MDHThreadLocal.getHelpdesk();
                                mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                                nullWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            }
                        } else {
                            // Tables keyed by helpdesk-specific ranges cannot be touched in
                            // org-admin mode, so the whole rewrite fails instead of returning an
                            // unfiltered query.
                            if(MDHThreadLocal.isOrgAdminOperationEnabled()){
                                throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: " + tableName);
                            }
                            // Non-MDH tables are limited by key ranges on the primary-key column
                            // (the alias is passed as the table), with NULL keys also allowed.
                            rangeWhereItem = getRangeWhereItem(aliasName, columnName);
                            nullWhereItem = constructWhereItem(aliasName, columnName, "NULL", "IS");
                        }
                        // AND is added only when earlier items exist, so the clause never starts
                        // with an operator.
                        if(whereExpression.getWhereItems().size() != 0) {
                            whereExpression.addOperator("AND");
                        }
                        WhereExpression newWhereExpression = new WhereExpression();
                        // A range condition takes precedence over the HELPDESKID condition when
                        // both have been set.
                        if (rangeWhereItem != null) {
                            newWhereExpression.addWhereItem(rangeWhereItem);
                        } else {
                            newWhereExpression.addWhereItem(mdhWhereItem);
                        }
                        if (nullWhereItem != null) {
                            newWhereExpression.addOperator("OR");
                            newWhereExpression.addWhereItem(nullWhereItem);
                        }
                        whereExpression.addWhereExpression(newWhereExpression);
                        newWhereExpression.addOpenBrace("(");
                        newWhereExpression.addCloseBrace(")");
                    }
                }
            }
        }
        return fromTable;
    }

    private WhereItem getRangeWhereItem(String tableName, String columnName) throws Exception {
        WhereItem rangeItem = new WhereItem();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableName);
        leftTableColumn.setColumnName(columnName);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        WhereColumn leftWhereColumn = new WhereColumn();
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        rangeItem.setLeftWhereExp(leftWhereColumn);

        Map<Long, Long> rangeMap = getAllowedRange();
        Set<Long> rangeSet = rangeMap.keySet();
        int rangeCount = 0;
        // Each range takes three tokens (start AND end) and every range after the first adds three
        // more (OR column BETWEEN), so the size is 6n - 3: two ranges give 9 tokens, "s1 AND e1 OR
        // alias.col BETWEEN s2 AND e2". getAllowedRange must return at least one range, because
        // with none the capacity is -3 and the Vector constructor throws IllegalArgumentException.
        Vector<String> rightWhereExpression = new Vector<>(rangeSet.size() * 6 - 3);
        for (Long startRange : rangeSet) {
            rangeCount++;
            rightWhereExpression.add(String.valueOf(startRange));
            rightWhereExpression.add("AND");
            rightWhereExpression.add(String.valueOf(rangeMap.get(startRange)));
            if (rangeSet.size() > 1) {
                if (rangeSet.size() != rangeCount) {
                    rightWhereExpression.add("OR");
                    // The column text is repeated because each further range needs its own "column
                    // BETWEEN" prefix.
                    rightWhereExpression.add(leftTableColumn.toString());
                    rightWhereExpression.add("BETWEEN");
                }
            }
            // The right side and operator are set once, after the last range has been added.
            if (rangeSet.size() == rangeCount) {
                WhereColumn rightWhereColumn = new WhereColumn();
                rightWhereColumn.setColumnExpression(rightWhereExpression);
                rangeItem.setLeftWhereExp(leftWhereColumn);
                rangeItem.setRightWhereExp(rightWhereColumn);
                rangeItem.setOperator("BETWEEN");
            }
        }
        return rangeItem;
    }

    /**
     * Convenience overload that passes null for the extra argument.
     */
    protected WhereItem constructWhereItem(String leftTableName, String leftColumnName, String value, String operator) {
        return constructWhereItem(leftTableName, leftColumnName, null, value, operator);
    }

}
