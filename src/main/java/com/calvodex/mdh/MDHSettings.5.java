package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MDHSettings {
	private Boolean isAssetBuild = null;
	private Boolean isMDHSetup = null;
	private List<String> mdhtables = null;
	private List<String> commonMDHTables = new ArrayList();
	private List<String> readEnabledMDHTables = new ArrayList();
	private Map<String, Object> referredUserTables = new LinkedHashMap();
	
	/**
	 * Walks the criteria tree, and an empty subtree counts as valid. Each column-to-column leaf
	 * must match a foreign key between the join's base and referenced tables. Each such leaf also
	 * sets the one-element out flag, which is never reset to false.
	 */
	public boolean isJoinCriteriaFormedByRelationshipColumn(Criteria criteria, Join join, boolean[] isAnyJoinRightCriteriaByColumn) throws Exception{
		if (criteria==null) {
			return true;
		}
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		Column leftColumn = null;
		Column rightColumn = null;
		if (leftCriteria == null && rightCriteria == null && criteria.getValue() instanceof Column) {
			isAnyJoinRightCriteriaByColumn[0] = Boolean.TRUE; //To identify joins defined in select query
			leftColumn = criteria.getColumn();
			rightColumn = (Column) criteria.getValue();
			// A column whose alias matches neither side of the join is taken from the right-hand
			// column.
			String baseTableColumn = (join.getBaseTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
			String referencedTableColumn = (join.getReferencedTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
			if(!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), baseTableColumn, referencedTableColumn)) {
				return false;
			}
		}
		// The && short-circuits, so once the left subtree fails the right one is not visited and
		// cannot set the flag.
		return isJoinCriteriaFormedByRelationshipColumn(leftCriteria, join, isAnyJoinRightCriteriaByColumn) && isJoinCriteriaFormedByRelationshipColumn(rightCriteria, join, isAnyJoinRightCriteriaByColumn);
	}
	
	private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception {
		// When the join lists base columns explicitly, only the first one is checked.
		List<String> baseTableColumns = (join.getBaseTableColumns() == null) ? fetchBaseTableColumnInJoinCriteria(join.getCriteria(), join, new ArrayList<>()) : Arrays.asList(join.getBaseTableColumns()[0]);
		for (String baseColumn : baseTableColumns) {
			// If a base column already references a user table, the referenced table gets no user
			// filter.
			if(isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), baseColumn) ) {
				return null;
			}
		}
		return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
	}
	
	/**
	 * Collects distinct base-table column names from column-to-column leaves into the given list,
	 * which is also returned. A leaf whose left alias is not the base alias contributes its right
	 * column's name.
	 */
	public List<String> fetchBaseTableColumnInJoinCriteria(Criteria criteria, Join join, List<String> basetablecolumns) throws Exception {
		if (criteria==null) {
			return basetablecolumns;
		}
		if (criteria.getLeftCriteria() == null && criteria.getRightCriteria() == null && criteria.getValue() instanceof Column) {
			String baseTableColumn = (join.getBaseTableAlias().equals(criteria.getColumn().getTableAlias())) ? criteria.getColumn().getColumnName() : ((Column)criteria.getValue()).getColumnName();
			if(!basetablecolumns.contains(baseTableColumn)) {
				basetablecolumns.add(baseTableColumn);
			}
		}
		fetchBaseTableColumnInJoinCriteria(criteria.getLeftCriteria(), join, basetablecolumns);
		fetchBaseTableColumnInJoinCriteria(criteria.getRightCriteria(), join, basetablecolumns);
		return basetablecolumns; 
	}
	
	//User Criteria
	private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception {
		if (MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled()) {
			return null; //No user criteria outside a helpdesk query or for an organization admin operation.
		}
		Criteria userCriteria = null;
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
		// The primary key default is overwritten in both branches below. If neither SDUser nor
		// AaaUser has a foreign key to the table, the column name ends up null.
		String criteriaColumnName = (String)tableObj.getPrimaryKey().getColumnList().get(0);
		Map<String, String> relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
		if(relationshipColumns.size() > 0) {
			criteriaColumnName = relationshipColumns.get(tableName);
		}
		else {
			criteriaColumnName = (String) getRelationshipColumns("AaaUser", tableName, false).get(tableName);
		}
		
		SelectQuery portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		// The early return above already excludes org admin operations, so here the portal
		// subquery is always restricted to the helpdesk.
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		Column portalReqDerviedCol = new DerivedColumn("USERID",portalReqSubQuery);

		// When the query already joins PortalUsers or PortalTechnicians, no user criteria is added
		// and null is returned.
		if(!isTableAlreadyJoined(query, "PortalUsers") && !isTableAlreadyJoined(query, "PortalTechnicians")) {
			userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), portalReqDerviedCol, 8);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), 0));
			// Three alternatives are ORed: the relationship column against the portal user
			// subquery, the same column against the system user, and the table's first primary key
			// column against null.
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, (String)tableObj.getPrimaryKey().getColumnList().get(0)), null, 0));
		}
		return userCriteria;
	}
	
	/**
	 * Unlike the per-join variant, this keeps only portal users with ACTIVE status. It filters the
	 * table's own user id column, which is USER_ID for AaaUser and USERID otherwise.
	 */
	public Criteria getUserCriteria(String tableName) throws Exception {
		Criteria userCriteria = null;
		SelectQuery portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));		
		portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		Column portalReqDerviedCol = new DerivedColumn("USERID",portalReqSubQuery);
		String columnName = "USERID";
		if("AaaUser".equals(tableName)) {
			columnName = "USER_ID";
		}
		userCriteria= new Criteria(Column.getColumn(tableName, columnName), portalReqDerviedCol, 8);
		return userCriteria;
	}

	protected boolean isReferringUserTable(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName) && referredUserTables.containsKey(fkd.parentTableName())) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			ArrayList childColumnNames = null;
			for (ForeignKeyDefinition fkd : tables) {
				// This runs before the key's own columns are checked, so a key to
				// PortalTechnicians returns false for a PortalTechnicians user id column even when
				// later keys would reference an MDH table.
				if ("PortalTechnicians".equals(fkd.parentTableName()) && isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
					return false; //Columns referring the PortalTechnicians user id are not treated as MDH references.
				}
				childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName) && getReferredMDHTables().contains(fkd.parentTableName()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Follows the first foreign key containing the column up through parent tables until one has
	 * HELPDESKID, then returns whether that column is nullable. Returns false when no key contains
	 * the column.
	 */
	private boolean isReferringNullableMDH(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList<String> childColumnNames = (ArrayList) fkd.childColumnNames();
				if(childColumnNames != null && childColumnNames.contains(columnName)) { //if its referring some columns
					TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
					if(parentTableObj.getColumnDefinitionByName("HELPDESKID")!=null) { //if its refering MDH columns.
						return  parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable();
					}
					else {
						return isReferringNullableMDH(parentTableObj, (String)fkd.parentColumnNames().get(0)); // if parent table is common, check whether FK columns in parent table is refering mdh table.
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only the first foreign key containing the column decides: an MDH parent gives true, and a
	 * common parent stops the search. After that, a key column without value generation gives
	 * false. Otherwise the column counts when the table is itself a referred MDH table and the
	 * column does not point at a common table. A table with no foreign key list gives false.
	 */
	protected boolean isColumnReferringMDHTable(TableDefinition tableObj,String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
			return false; //Columns referring the PortalTechnicians user id are not added to criteria
		}
		if (tables != null) {
			boolean isColumnReferringCommonTable = false;
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName)) {
					if (getReferredMDHTables().contains(fkd.parentTableName())) {
						return true;
					}
					else {
						isColumnReferringCommonTable = true;
						break;
					}
				}
			}
			List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
			if (pkColumns.contains(columnName) && tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null) {
				return false;
			}
			if(!isColumnReferringCommonTable && getReferredMDHTables().contains(tableObj.getTableName())) {
				return true;
			}
		}
		return false;
	}

	public Criteria updateHelpdeskCriteria(String mdhTable) throws Exception {
		return updateHelpdeskCriteria(mdhTable, true);
	}

	public Criteria updateHelpdeskCriteria(String mdhTable, boolean allowCommonData) throws Exception {
		Criteria additionalCriteria = null;
		Criteria rangeCriteria = null;
		if (isAssetBuild) {
			return null;
		}
		// The setup test reduces to isMDHSetup() or a helpdesk creation or deletion in progress.
		// Tables outside the referred MDH list, or in the common list, get no criteria and the
		// method returns null.
		if ((isMDHSetup() || (!isMDHSetup() && (isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()))) && getReferredMDHTables().contains(mdhTable) && !commonMDHTables.contains(mdhTable)) {
			TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(mdhTable);
			int pkColumnFK2NullableMDHCount = 0;
			if (tableObj != null) {
				List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
				for (String columnName : pkColumns) {
					// A primary key column is skipped only when it is not generated, does not
					// reference an MDH table, and the table is not in mdhtables. For a table in
					// mdhtables the first key column always falls through to the else branch.
					if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableObj, columnName) && !mdhtables.contains(tableObj.getTableName())) {
						continue;
					}
					 else  {
						// For a table outside mdhtables, every qualifying key column adds a range
						// criteria, the range criteria are ANDed, and the loop continues. An org
						// admin operation here throws instead.
						if (!mdhtables.contains(mdhTable)) {
							// Pk-Fk join query, pk Column belongs to non-mdh "any" common table
                            if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
    							throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
    						}
							rangeCriteria = getRangeCriteria(mdhTable, columnName);
							if(rangeCriteria != null) {
								if(additionalCriteria==null) {
									additionalCriteria = rangeCriteria;
								}
								else {
									additionalCriteria = additionalCriteria.and(rangeCriteria);
								}
							}
							continue; // we check for all pk columns, while calculating range.
						}
						// Tables in mdhtables filter on their own HELPDESKID and stop at the first
						// key column, replacing any criteria built so far. With helpdesk 5, a
						// nullable HELPDESKID and allowCommonData, the criteria is HELPDESKID = 5
						// OR HELPDESKID is null.
						Long helpdeskid = MDHThreadLocal.getHelpdesk();
						if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
							additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0);
						} else {
							 additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, 0);
							// If HelpDeskid can be null also,query may return multiple helpdeskid data and common data
							if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData) {
								additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0));
							}
						}
						break;
					}
				}
				
				// Foreign keys whose first child column is a primary key column are skipped
				// because the loop above already handled them. Only the first child column of each
				// key gets a range criteria.
				if (additionalCriteria == null) {
					// No criteria from the PK columns: add range criteria on FK columns referring MDH tables
					if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
						throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
					}
					List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
					if(tables != null) {
						for (ForeignKeyDefinition fkd : tables) {
							if(getReferredMDHTables().contains(fkd.parentTableName())) {
								if (pkColumns.contains((String)fkd.childColumnNames().get(0))) {
									continue;
								}
								rangeCriteria = getRangeCriteria(mdhTable, (String)fkd.childColumnNames().get(0));
								if(rangeCriteria != null) {
									if(additionalCriteria==null) {
										additionalCriteria = rangeCriteria;
									}
									else {
										additionalCriteria = additionalCriteria.and(rangeCriteria);
									}
								}
							}
						}
					}
				}
				return additionalCriteria;
			}
		}
		return additionalCriteria;
	}
	
	/**
	 * Builds the criteria on the alias so it applies to one table of a join. Asset builds, a null
	 * definition, and read-enabled or common MDH tables return null.
	 */
	private Criteria updateHelpdeskCriteria(TableDefinition tableObj, String tableAlias, boolean isBaseTable) throws Exception {
		if (isAssetBuild || tableObj == null || readEnabledMDHTables.contains(tableObj.getTableName()) || commonMDHTables.contains(tableObj.getTableName())) {
			return null;
		}
		List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		Criteria additionalCriteria = null;
		Criteria rangeCriteria = null;
		int pkColumnFK2NullableMDHCount = 0; //cases where PKFK with nullable MDH, cant add helpdesk criteria
		for (String columnName : pkColumns) {
			if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableObj, columnName) && !mdhtables.contains(tableObj.getTableName())) {
				continue;
			}
			 else  {
				if (!mdhtables.contains(tableObj.getTableName())) { //Pk-Fk join query, pk Column belongs to non-mdh table
					if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
						throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
					}
					// In a multi-column key, columns whose foreign key chain ends at a nullable
					// HELPDESKID are skipped. If every key column is like that, as when both
					// columns of a two-column key are, the query is refused. Columns skipped by
					// the first check are not counted.
					if(pkColumns.size() > 1 && isReferringNullableMDH(tableObj, columnName)) {
						 // common table && pk referring FK's  both refers nullable mdh, no case of adding range criteria
						pkColumnFK2NullableMDHCount++;
						if(pkColumnFK2NullableMDHCount == pkColumns.size()) {
							throw new Exception("Can't execute this query because both PK Column Referring Nullable MDH Table");
						}
						continue;
					}
					rangeCriteria = getRangeCriteria(tableAlias, columnName);
					if(rangeCriteria != null) {
						if(additionalCriteria==null) {
							additionalCriteria = rangeCriteria;
						}
						else {
							additionalCriteria = additionalCriteria.and(rangeCriteria);
						}
					}
					continue; // we check for all pk columns, while calculating range.
				}
				if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
					additionalCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0);
				} else {
					Long helpdeskid = MDHThreadLocal.getHelpdesk();
					// During helpdesk creation the criteria targets the new helpdesk id, not the
					// thread's current one. Unlike the public variant, a nullable HELPDESKID here
					// always also admits nulls.
					if(isHelpDeskCreationInProcess()) {
						helpdeskid = getNewHelpDeskId();
					}
					additionalCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, 0);
					// If HelpDeskid can be null also,query may return multiple helpdeskid data and common data
					if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
						additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0));
					}
				}
				break;
			}
		}
		
		if (additionalCriteria == null) {
			// No criteria from the PK columns: add range criteria on FK columns referring MDH tables
			if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
				throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
			}
			List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
			if (tables != null) {
				for (ForeignKeyDefinition fkd : tables) {
					if (getReferredMDHTables().contains(fkd.parentTableName())) {
						if (pkColumns.contains((String)fkd.childColumnNames().get(0))) {
							continue;
						}
						rangeCriteria = getRangeCriteria(tableAlias, (String)fkd.childColumnNames().get(0));
						if(rangeCriteria != null) {
							if(additionalCriteria == null) {
								additionalCriteria = rangeCriteria;
							}
							else {
								additionalCriteria = additionalCriteria.and(rangeCriteria);
							}
						}
					}
				}
			}
		}
		return additionalCriteria;
	}
	
	/*
	 * To fetch column mapping between two tables
	 **/
	protected Map getRelationshipColumns(String parentTable, String childTable, boolean allFKColumns) throws Exception {
		// Which side owns the foreign key columns depends on whether parentTable defines the first
		// FK column, and a lookup failure counts as the child side. Only the first column of each
		// key is used. With several keys, later ones overwrite earlier map entries, except the
		// child list when allFKColumns is set. No keys gives an empty map.
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		Map relationshipColumns = new LinkedHashMap(2); //<Table1, Table1ColumnMapping> --> <String, String>
		if (fkdList != null) {
			ArrayList childTableColumns = new ArrayList();
			for (ForeignKeyDefinition fkd : fkdList) {
				String definedColumn = null;
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				}catch (Exception e) {}
				if(definedColumn != null) { //FK Column belongs to first table
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
					if(allFKColumns) {
						childTableColumns.add(getStringArray(fkd.getFkRefColumns().toArray())[0]);
					}
					else {
						relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
					}
				}
				else { //FK Column belongs to second table
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
					if(allFKColumns) {
						childTableColumns.add(getStringArray(fkd.getFkColumns().toArray())[0]);
					}
					else {
						relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
					}
				}
			}
			if(allFKColumns) {
				relationshipColumns.put(childTable,childTableColumns);
			}
		}
		return relationshipColumns;
	}
	
	private boolean hasRelationshipBetweenTables(String parentTable, String childTable, String parentColumnName, String childColumnName) throws Exception {
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		if (fkdList != null) {
			for (ForeignKeyDefinition fkd : fkdList) {
				String definedColumn = null;
				String fkColumns = String.join(", ", fkd.getFkColumns());
				String fkRefColumns = String.join(", ", fkd.getFkRefColumns());
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				}catch (Exception e) {}
				if(definedColumn != null) { //FK Column belongs to first table
					// Matching is a case-insensitive substring test against the comma-joined
					// column names.
					if( StringUtils.containsIgnoreCase(fkColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkRefColumns, childColumnName)) {
						return Boolean.TRUE;
					}
				}
				else { //FK Column belongs to second table
					if(StringUtils.containsIgnoreCase(fkRefColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkColumns, childColumnName)) {
						return Boolean.TRUE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}
	
	private String[] getStringArray(Object[] columnNames){
		String[] tmp = new String[columnNames.length];
		int i = 0;
		for(Object tmpColumnName : columnNames){
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}
	
	/**
	 * Returns the base table name and alias of the first join whose referenced alias matches, or
	 * two empty strings when none does.
	 */
	@Deprecated
	private String[] getBaseJoinTable(SelectQuery query, String tableAlias) {
		List<Join> joins = query.getJoins();
		int size = joins.size();
		if (size > 0) {
			Join join = null;
			for (int i = 0; i <= size - 1; i++) {
				join = (Join)joins.get(i);
				if (tableAlias.equals(join.getReferencedTableAlias()))
					return new String[] { join.getBaseTableName(), join.getBaseTableAlias() };
			}
		}
		return new String[] { "", "" };
	}

	/**
	 * Compares table names rather than aliases, so any alias of the table counts.
	 */
	private boolean isTableAlreadyJoined(SelectQuery query, String tableName) {
		List<Table> tableList = query.getTableList();
		for (Table table : tableList) {
			if (tableName.equals(table.getTableName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Order matters, because DynamicTables seen before any MDH table returns false. So
	 * [DynamicTables, X] gives false even when X is an MDH table, while [X, DynamicTables] gives
	 * true.
	 */
	public boolean isMDHTableInvolvedInMickeyCache(List tablesList) throws Exception{
		if(tablesList != null) {
			String tableName = null;
			for (Object table : tablesList) {
				tableName = table.toString();
				if("DynamicTables".equals(tableName)) {
					return false;
				}
				if(getReferredMDHTables().contains(tableName.toString())) {
					return true;
				}
			}
		}
		return false;
	}
}
