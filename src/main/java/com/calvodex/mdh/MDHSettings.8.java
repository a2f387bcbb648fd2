package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings
{

    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    private List<String> mdhtables = null;

    private List<String> referredMDHTables = null;

    private List<String> referredNullableMDHTables = null;

    private List<String> dynamicTablesList = null;
    
    private Map<String, Object> referredUserTables = new LinkedHashMap<String, Object>();
    
    private Map<String, Object> referredCITables = new LinkedHashMap<String, Object>();
    
    private List<String> referredPKUserTables = new ArrayList<String>();

    private Map<Long, String> portalStatus = null;

    private boolean isDynamicTablesLoaded = false;

	// Strips the surrounding double quotes from a quoted column name.
	private static String removeColumnQuotes(String str) {
		
		// The quotes are stripped only when the value both starts and ends with a double quote and
		// holds at least two of them, so a lone " comes back unchanged. Inner quotes are kept, so
		// "a"b" becomes a"b.
		if (str.contains("\"") && str.indexOf("\"") != str.lastIndexOf("\"") && str.startsWith("\"") && str.endsWith("\"")) {
			str=str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""));
		}
		
		return str;
	}


    
    /**
     * Only the first join expression and its first where item are read, and only a column = column
     * condition is used. On success, joinRelationshipObj maps the base table to its parent, and
     * tableRelationshipObj maps "parent_base" to whether a declared foreign key links the two
     * columns.
     */
    private void updateJoinRelationshipForNativeSQL(FromTable fromTable, Map joinRelationshipObj, final Map tableRelationshipObj, final Map aliasMap) throws Exception {

        out.log(Level.FINE, "updateJoinRelationshipForNativeSQL() method called. FromTable: {0}", fromTable.toString());

        final Vector joinExpression = fromTable.getJoinExpression();

        if (joinExpression != null) {
            Object where = joinExpression.get(0);
            if (where instanceof WhereExpression) {

                final WhereExpression whereExpression = (WhereExpression) where;
                final Object whereItem = whereExpression.getWhereItem().get(0);

                if(whereItem instanceof WhereItem) {
                    final WhereItem onCondition = (WhereItem) whereItem;

                    final WhereColumn leftCondition = onCondition.getLeftWhereExp();

                    final WhereColumn rightCondition = onCondition.getRightWhereExp();

                    final Object leftColumnExpression = leftCondition.getColumnExpression().get(0);
                    final Object rightColumnExpression = rightCondition.getColumnExpression().get(0);

                    if(leftColumnExpression instanceof TableColumn  && rightColumnExpression instanceof TableColumn) {

                        final TableColumn leftTableColumn = (TableColumn) leftColumnExpression;
                        final TableColumn rightTableColumn = (TableColumn) rightColumnExpression;

                        final TableColumn[] tableColumns = new TableColumn[]{leftTableColumn, rightTableColumn};
                        String[] tableNames = new String[2];
                        String[] columnNames = new String[2];
                        String parentTableName = "";
                        String baseTableName = getDefinedTableName(fromTable.getTableName().toString());
                        String tableName = "";
                        String aliasName = "";
                        Object name = null;

                        for(int i = 0; i < 2; i++) {

                            aliasName = tableColumns[i].getTableName();

                            // An unqualified column on either side means no entry is recorded for
                            // this join, even if the other side was already resolved.
                            if (aliasName == null) {
                                out.log(Level.FINE, "No alias name in the condition, so returning");
                                return;
                            }

                            aliasName = aliasName.replace("\"", "");

                            // An alias found in aliasMap resolves to its mapped table. Otherwise
                            // the alias itself is taken as a template table name and swapped for
                            // the helpdesk's dynamic table.
                            name = aliasMap.get(aliasName);
                            if(name instanceof String) 
                            {
                                tableName = (String) name;
                                tableNames[i] = getDefinedTableName(tableName);
                            }
                            else
                            {
                                tableNames[i] = getDynamicTableName(getDefinedTableName(aliasName));
                                // This rewrites the column's table inside the parsed statement, so
                                // the generated SQL uses the dynamic table name.
                                tableColumns[i].setTableName(tableNames[i]);
                            }

                            columnNames[i] = tableColumns[i].getColumnName().replace("\"", "");
                        }

                        // The parent is whichever side is not the base table. If neither side
                        // matches the base, the left side is taken.
                        if(tableNames[0].equals(baseTableName)) {
                            parentTableName = tableNames[1];
                        }
                        else {
                            parentTableName = tableNames[0];
                        }

                        boolean hasRelationShipColumn = true;

                        if(!hasRelationshipBetweenTables(tableNames[0], tableNames[1], columnNames[0],  columnNames[1])) {
                            hasRelationShipColumn = false;
                        }

                        out.log(Level.INFO, "Putting entry in joinRelationshipObj and tableRelationshipObj maps. Base table: {0}, Parent table: {1}, hasRelationship: {2}", new Object[] {baseTableName, parentTableName, hasRelationShipColumn});

                        // A base table keeps one parent only, so a later join on the same base
                        // overwrites the earlier entry.
                        joinRelationshipObj.put(baseTableName, parentTableName);
                        // For example, parent "A" and base "B" are stored under the key "A_B".
                        tableRelationshipObj.put(parentTableName + "_" + baseTableName, hasRelationShipColumn);
                    }
                }
            }
        }
    }


    /**
     * Only FromTables named by a plain String are compared, case-sensitively. Subquery entries
     * never match.
     */
    private boolean isTableAlreadyJoined(final Vector tableObjs, final String tableName) {

        FromTable fromTable = null;
        boolean flag = false;
        for (int i = 0; i < tableObjs.size(); i++) {
            fromTable = (FromTable) tableObjs.get(i);
            if (fromTable.getTableName() instanceof String) {
                if (fromTable.getTableName().equals(tableName)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Returns the bases whose parent equals tableName (case-insensitively), with tableName itself
     * added last. If a lookup fails, the error is printed and the partly built list is returned.
     */
    private List getReferencedJoinTables(Map<String, String> joinRelationshipObj, String tableName) {

        List<String> referencedJoinTables = new ArrayList<String>();
        try {
            for(Map.Entry<String, String> entry : joinRelationshipObj.entrySet()) {
                if(tableName.equalsIgnoreCase(entry.getValue())) {
                    referencedJoinTables.add(getDefinedTableName(entry.getKey()));
                }
            }
            referencedJoinTables.add(getDefinedTableName(tableName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return referencedJoinTables;
    }

    /**
     * Returns the stored casing of a known table. MDH tables are checked before user-referred
     * tables, and an unknown name is returned exactly as given.
     */
    private String getDefinedTableName(final String tableName) throws Exception {
        for (Object mdhTable : getReferredMDHTables()) {
            if (mdhTable.toString().equalsIgnoreCase(tableName)) {
                return mdhTable.toString();
            }
        }
        
        for (String userTable : referredPKUserTables) {
            if (userTable.equalsIgnoreCase(tableName)) {
                return userTable;
            }
        }
        
        return tableName;
    }

    /**
     * Collects child tables whose foreign key targets the parent's primary key, keyed by child
     * table. Each value is the child's column name as a String, or an ArrayList once a child has
     * more than one such column.
     */
    private void loadReferredTables(final String tableName, final Map referredTableObj) throws Exception {

        final List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);

        if (referringTables != null && referringTables.size() > 0) {

            for (ForeignKeyDefinition fkd : referringTables) {
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> pkColumns = tableObj.getPrimaryKey().getColumnList(); 

                // If the referenced (parent) column is part of the parent PK, then add the corresponding (child) table.
                if (pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())) {
                    // The child is put into the map before any recursion, so a table reached again
                    // falls to the merge branch below instead of recursing without end.
                    if (!referredTableObj.containsKey(fkd.getSlaveTableName())) {
                        Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), false);
                        referredTableObj.put(fkd.getSlaveTableName(), relationshipColumns.get(fkd.getSlaveTableName()));
                        List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
                        if (fkdReferringTables != null && fkdReferringTables.size() > 0) {
                            for (ForeignKeyDefinition fkdReferringTable : fkdReferringTables) {
                                Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(), false);
                                // The walk goes deeper only when some grandchild refers to the
                                // same child column that links the child to this parent.
                                if (relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))) {
                                    loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
                                    break;
                                }
                            }
                        }
                    } else {
                        // A single String value is widened into a list, so earlier and new foreign
                        // key columns end up together. Duplicates are skipped.
                        ArrayList columnNames = new ArrayList();
                        if (referredTableObj.get(fkd.getSlaveTableName()) instanceof String) {
                            columnNames.add((String) referredTableObj.get(fkd.getSlaveTableName()));
                        } else {
                            columnNames = (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
                        }

                        // If there are multiple Foreign Key Columns then, need to add all those columns in the referredTableObj map.
                        Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), true);

                        for (Object fkColumnName : (ArrayList) relationshipColumns.get(fkd.getSlaveTableName())) {
                            if (!columnNames.contains((String) fkColumnName)) {
                                columnNames.add((String) fkColumnName);
                            }
                        }

                        referredTableObj.put(fkd.getSlaveTableName(), columnNames);
                    }
                }
            }
        }
    }
    
    protected boolean isColumnReferringUserTable(String tableName, String columnName) {
        if (referredUserTables.containsKey(tableName)) {
        	final Object referredColumnObj = referredUserTables.get(tableName);
            // The stored value is either one column name or a list of them, as built by
            // loadReferredTables.
            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName))) {
            	return true;
            }
        }
        return false;
    }
    
    protected boolean isColumnReferringCITable(String tableName, String columnName) {
        if (referredCITables.containsKey(tableName)) {
            final Object referredColumnObj = referredCITables.get(tableName);
            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds child tables whose primary key contains the column referring to the user table, leaving
     * out tables already known as MDH tables. mdhtables must be loaded before this runs.
     */
    private void loadUserReferredTables(String userTableName) throws Exception {
    	
        final List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(userTableName);
        
        if (referringTables != null && referringTables.size() > 0) {
            
        	
        	for (ForeignKeyDefinition fkd : referringTables) {
            	
        		Map<String, String> relationshipColumns = getRelationshipColumns(userTableName, fkd.getSlaveTableName(), false);
        		
        		TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
        		List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList(); 
                
            	// The contains check comes before the add, so a table already collected is never
            	// walked again.
            	if (!referredPKUserTables.contains(fkd.getSlaveTableName()) && !mdhtables.contains(fkd.getSlaveTableName()) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))) {
            		
            		referredPKUserTables.add(fkd.getSlaveTableName());
            		 
            		// Only SDUser is followed further down.
            		if("SDUser".equals(fkd.getSlaveTableName())) {
            			loadUserReferredTables(fkd.getSlaveTableName());
            		}
            	}
            }
        }
    }
    
    public String getPortalViewName(final String viewName) {

        try {
            // A null helpdesk throws below, but that is caught and the view name is returned
            // unchanged.
            final Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled() ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();

            Long origViewHelpdeskId = null;

            if (viewName != null && helpdeskId != null) {

                // No instance view name exists. Return the original one. For e.g. "Requests_HD_"
                if (viewName.lastIndexOf("_HD_") > 0) {

                    try {
                        origViewHelpdeskId = Long.valueOf(viewName.substring(viewName.lastIndexOf("_HD_") + 4, viewName.length()));

                    } catch (final NumberFormatException num) {
                        return viewName;
                    }
                }

                // For example, "Requests" in helpdesk 5 becomes "Requests_HD_5". "Requests_HD_5"
                // in helpdesk 5 is returned unchanged.
                if (!viewName.contains("RelView") && !viewName.equals("ChooserListTypeInline") && !viewName.equals("Changes") && !isDefaultHelpdesk(helpdeskId) && !helpdeskId.equals(origViewHelpdeskId)) {
                    return viewName + "_HD_" + helpdeskId;
                }

                return viewName;
            } else if (helpdeskId == null) {
                throw new Exception("Servicedesk instance ID cannot be NULL.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return viewName;
    }

    private boolean hasDynamicTableCache() {

        try {
            final Object cacheRepositoryObj = CacheManager.getCacheRepository();

            SDPCacheRepositoryImpl cacheRepository = null;

            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }

            if (cacheRepository != null) {
            	
            	// Once this node has loaded the tables and the repository reports no caching, the
            	// local flag is trusted without a cache lookup.
            	if(isDynamicTablesLoaded && !cacheRepository.getCachingStatus()) {
            		return true;
            	}
            	
                List tables = new ArrayList();
                tables.add("DynamicTables");
                String dynamicData = (String) cacheRepository.getFromCommonCache("DYNAMIC_TABLES_CACHE", tables, true);

                // A missing cache entry gives Boolean.valueOf(null), which is false, so this
                // counts as not loaded.
                if (!Boolean.valueOf(dynamicData)) {
                    return false;
                }
            } else {

                // Without the SDP cache repository, only a migration run relies on the local flag.
                if (!isMigrationOperationInvoked()) {
                    return false;
                }

                return isDynamicTablesLoaded;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error while fetching dynamic table details from cache.");
            return false;
        }

        return true;
    }


    private void loadDynamicTables() {

        out.log(Level.FINE, "Loading dynamic table");

        try {

            final List<String> tableList = new ArrayList<String>();
            final List<String> existingTableList = dynamicTablesList == null ? new ArrayList<String>() : dynamicTablesList;
            Row rowObj = null;

            final DataObject dObject = DataAccess.get("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), null, 1));

            if (dObject.containsTable("DynamicTables")) {

                for (Iterator it = dObject.getRows("DynamicTables"); it.hasNext(); ) {
                    rowObj = (Row) it.next();
                    tableList.add((String) rowObj.get("TABLENAME"));
                }
            }

            if (existingTableList != null) {

                // Dynamic table deleted scenario.
                if (existingTableList.size() > tableList.size()) {

                    for (String tableName : existingTableList) {

                        if (!tableList.contains(tableName)) {

                            if (mdhtables.contains(tableName)) {
                                mdhtables.remove(tableName);
                            }

                            if (referredMDHTables.contains(tableName)) {
                                referredMDHTables.remove(tableName);
                            }

                            if (referredNullableMDHTables.contains(tableName)) {
                                referredNullableMDHTables.remove(tableName);
                            }
                        }
                    }
                } else if (existingTableList.size() < tableList.size()) {

                    // addToMDHTableLocalCache checks contains before every add, so tables already
                    // present are not duplicated.
                    for (String tableName : tableList) {
                        addToMDHTableLocalCache(tableName);
                    }
                }
            } else if (tableList.size() > 0) {

                for (String tableName : tableList) {

                    if (!referredMDHTables.contains(tableName)) {
                        addToMDHTableLocalCache(tableName);
                    }
                }
            }

            final Object cacheRepositoryObj = CacheManager.getCacheRepository();

            SDPCacheRepositoryImpl cacheRepository = null;

            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }

            // Mark the dynamic tables as loaded in the common cache.
            if (cacheRepository != null) {
            	List tables = new ArrayList();
                tables.add("DynamicTables");
                // The flag is stored as the string "true", which hasDynamicTableCache reads back
                // through Boolean.valueOf.
                cacheRepository.addToCommonCache("DYNAMIC_TABLES_CACHE", Boolean.TRUE.toString(),
                		tables);
                
                if(!cacheRepository.getCachingStatus()) {
                	isDynamicTablesLoaded = true;
                	reloadMultiPortalTablesForLB(); // Reloading multiportal tables for all other instances in LB / other nodes.
                }
            } else if (isMigrationOperationInvoked()) {
                isDynamicTablesLoaded = true;
            }

            // The snapshot is replaced only after the whole load succeeds. After an error, the
            // next call compares against the previous list.
            this.dynamicTablesList = tableList;
        } catch (Exception e) {
            out.log(Level.INFO, "Error while loading dynamic table details into cache.");
        }
    }
    
    /**
     * A table that holds HELPDESKID itself goes into all MDH lists. Any other table is marked
     * referred, or nullable-referred, only if one of its master tables already is. A master listed
     * after its child is therefore not picked up for that child in the same pass.
     */
    private void addToMDHTableLocalCache(String tableName) throws Exception {

        try {
            // Tables that hold the helpdesk column directly are added to the local caches.
            if (isDirectHelpdeskTable(tableName)) {
                if (!mdhtables.contains(tableName)) {
                    mdhtables.add(tableName);
                }

                if (!referredMDHTables.contains(tableName)) {
                    referredMDHTables.add(tableName);
                }

                // A nullable HELPDESKID also places the table in the nullable list.
                if (MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable()) {
                    if (!referredNullableMDHTables.contains(tableName)) {
                        referredNullableMDHTables.add(tableName);
                    }
                }
                return;
            }

            // Otherwise the table is referred if one of its master tables is referred.
            try {
                // This first call only checks that the table's metadata can be read. On failure
                // the table is skipped silently.
                MetaDataUtil.getMasterTableNames(tableName);
            } catch (Exception e) {
                return;
            }

            for (Object masterTable : MetaDataUtil.getMasterTableNames(tableName)) {
                if (referredMDHTables.contains(masterTable.toString()) && !referredMDHTables.contains(tableName)) {
                    referredMDHTables.add(tableName);
                }

                if (referredNullableMDHTables.contains(masterTable.toString()) && !referredNullableMDHTables.contains(tableName)) {
                    referredNullableMDHTables.add(tableName);
                }
            }

        } catch (Exception e) {
            out.log(Level.INFO, "While loading dynamic table cache, The table {0} which is not exist in DB but present in the dynamic table", tableName);
            e.printStackTrace();
        }


    }

    /**
     * The method returns dynamic table name for the corresponding template table name. In helpdesk 1001, for Requests return Requests_1001.
     * Returns the template table name if the dynamic table does not exist.
     */
    public String getDynamicTableName(String templateTableName) {

        try {
            final Long helpdeskId = MDHThreadLocal.getHelpdesk();
            if (helpdeskId == null || isDefaultHelpdesk(helpdeskId)) {
                return templateTableName;
            } else {
                final TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
                if (tableObj == null) {
                    return templateTableName;
                }
                return tableObj.getTableName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateTableName;
    }

    public Map<Long, String> getPortalStatusDetails() {

        try {
            // Loaded lazily. If HelpDeskStatusDefinition returns no rows, this stays null and the
            // query runs again on every call.
            if (portalStatus == null) {
                loadPortalStatusDetails();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return portalStatus;
    }

    private void loadPortalStatusDetails() throws Exception {

        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskStatusDefinition", (Criteria) null);

        if (dObject.containsTable("HelpDeskStatusDefinition")) {

            // LinkedHashMap keeps the statuses in the order the rows were read.
            portalStatus = new LinkedHashMap<Long, String>();

            Row rowObj = null;
            for (Iterator it = dObject.getRows("HelpDeskStatusDefinition"); it.hasNext();) {
            	rowObj = (Row) it.next();
            	portalStatus.put((Long) rowObj.get("ID"), (String) rowObj.get("INTERNAL_NAME"));
            }
        }
    }

    public String getPortalShortName(Long typeID) throws Exception {
        // A null typeID returns null without looking up the short names.
        return typeID != null ? getPortalTypeShortNames().get(typeID) : null;
    }

    
    public String getPortalShortNameForHelpdesk() throws Exception {
    	return getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
    }

}
