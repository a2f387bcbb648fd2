/*
 * Rewrites a parsed SwisSQL SELECT so that columns which now live elsewhere point at their new
 * table and column, and adds the LEFT JOINs those tables need. preProcess builds the lookups:
 * movedColumns maps an old table and column to a new column and table, joinForMovedColumns holds
 * the standard joins, and customJoinsForMovedColumns holds joins used when the old table already
 * has its own join clause. As each TableColumn is visited, transformQuery renames it, swaps its
 * alias when the table changes, and records table, alias and column in isColumnMoved. When the
 * FROM vector is walked, processFromTable reads that record and splices join entries into the
 * vector around the matching FromTable, so column rewriting must happen before the FROM list is
 * reached. postProcess then strips the comment clauses set on rewritten columns.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * This class is used for handling columns which have been moved to different tables and handles its joins and criteria to provide uniqueness if
 * any of the those are needed
 * <p>
 * like if "CIID" of Resources is moved to CI then resources table should be joined like
 * <p>
 * From Resources LEFT JOIN CI ON Resources.CIID = CI.CIID LEFT JOIN EntityInstanceAssociation ON Resources.RESOURCEID=EntityInstanceAssociation
 * .ASSOCIATED_INSTANCE_ID AND (EntityInstanceAssociation.INSTANCE_ID=CI.CIID)
 */

public class ColumnMoverWithCriteria extends QueryTransformer {

	private final Logger logger = Logger.getLogger(ColumnMoverWithCriteria.class.getName());
	/**
	 * if atleast one column is moved then this will be set to true
	 */
	private boolean movedColumnPresent;
	/**
	 * Holds the OLD table and OLD column name along with its NEW table and details
	 */
	private TreeMap<String, TreeMap<String, ArrayList<String>>> movedColumns;
	/**
	 * Holds the OLD table and OLD column name along with the tables to be joined and their conditions
	 */
	private TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>> joinForMovedColumns;


	/**
	 * Holds the OLD table and OLD column name along with the joins used when the table already has a join clause
	 */
	private TreeMap<String, TreeMap<String, TreeMap<String, QueryJoinCriteria>>> customJoinsForMovedColumns;

	/**
	 * Holds the OLD table and, per alias, the OLD column names that have been transformed in the query
	 */
	private TreeMap<String, TreeMap<String, TreeSet<String>>> isColumnMoved;


	/**
	 * Only hands the statement to QueryTransformer; the maps the transform methods read are built
	 * in preProcess.
	 */
	protected ColumnMoverWithCriteria(SelectQueryStatement selectQueryStatement) {
		super(selectQueryStatement);
	}


	/**
	 * Entry point that builds a transformer for the statement and returns its isReplacementNeeded
	 * flag; within this class that flag is set only when transformQuery(TableColumn) rewrites a
	 * column.
	 */
	public static boolean moveColumns(SelectQueryStatement selectQueryStatement) {
		ColumnMoverWithCriteria columnMoverWithCriteria = new ColumnMoverWithCriteria(selectQueryStatement);
		return columnMoverWithCriteria.isReplacementNeeded;
	}

	/**
	 * Check if the column is present in the NEW mapping and finds if any new table is present for the column and changes its corresponding table
	 * name
	 * It also updates to the @isColumnMoved which holds the information of the OLD table which has been transformed
	 */
	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn == null) {
			return;
		}
		String columnName = removeQuotes(tableColumn.getColumnName());
		String aliasName = tableColumn.getTableName();
		// A column with no table qualifier is resolved through the empty-string alias, unless
		// isMultipleAliasMissing is set, in which case the alias stays null.
		if (aliasName == null && !isMultipleAliasMissing) {
			aliasName = "";
		}
		// Remembers whether the alias was double-quoted, so the replacement alias can be quoted
		// the same way after quotes are stripped for the lookups.
		boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
		aliasName = removeQuotes(aliasName);
		// aliasMap resolves the alias to its real table; a column whose alias is not in the map is
		// left untouched.
		String tableName = aliasMap.get(aliasName);
		if (tableName == null) {
			return;
		}
		tableName = removeQuotes(tableName);
		// Tables and columns that have no moved mapping return here unchanged.
		if (!movedColumns.containsKey(tableName)) {
			return;
		}
		TreeMap<String, ArrayList<String>> movedColumnMap = movedColumns.get(tableName);
		if (!movedColumnMap.containsKey(columnName)) {
			return;
		}
		ArrayList<String> movedColumnDetails = movedColumnMap.get(columnName);
		// Index 0 holds the new column name and index 1 the new table. For Resources.CIID the
		// table becomes CI, which differs from Resources, so the alias is replaced; for
		// NetworkInfo the table stays the same, so only the column is renamed.
		String newColumnName = movedColumnDetails.get(0);
		String newTableName = movedColumnDetails.get(1);
		if (newColumnName == null || newTableName == null) {
			return;
		}
		// Tracking is recorded before the rewrite so processFromTable can later find which alias
		// of which old table needs joins.
		updateMovedColumnTracking(tableName, aliasName, columnName);
		String newAliasName = null;
		// Only a move to a different table needs a new alias; the comparison ignores case, as the
		// maps do.
		if (!newTableName.equalsIgnoreCase(tableName)) {
			newAliasName = getNewTableAlias(aliasName, newTableName);
		}
		if (newAliasName != null) {
			if (isDoubleQuotes) {
				newAliasName = addDoubleQuotes(newAliasName);
			}
			tableColumn.setTableName(newAliasName);
		}
		// The comment clause marks the rewritten column and is removed again in postProcess.
		setCommentClause(tableColumn);
		tableColumn.setColumnName(newColumnName);
		isReplacementNeeded = true;
		// movedColumnPresent gates processFromTable. It becomes true only after
		// updateMovedColumnTracking has created isColumnMoved, so the FROM pass can read that map
		// without a null check.
		movedColumnPresent = true;

	}

	/**
	 * Records table, then alias, then column for each rewritten reference. Table and alias keys
	 * compare case-insensitively, while the column set uses natural case-sensitive order, so a
	 * column with the same spelling is stored once.
	 */
	private void updateMovedColumnTracking(String tableName, String aliasName, String columnName) {
		if (isColumnMoved == null) {
			// Created lazily, so the map stays null until the first moved column is seen.
			isColumnMoved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		}
		TreeMap<String, TreeSet<String>> columnMap = isColumnMoved.computeIfAbsent(tableName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		TreeSet<String> movedColumns = columnMap.computeIfAbsent(aliasName, k -> new TreeSet<>());
		if (!movedColumns.contains(columnName)) {
			movedColumns.add(columnName);
		}
	}

	/**
	 * customJoinsForMovedColumns must be created before initJoinFromTables runs, because that
	 * method fills it as a side effect; swapping these steps would throw a NullPointerException on
	 * its first put.
	 */
	@Override
	protected void preProcess() {
		//Building class variables. isColumnMoved will be built dynamically while the query is modified
		customJoinsForMovedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		movedColumns = initMovedColumns();
		joinForMovedColumns = initJoinFromTables();
	}

	@Override
	public void transformQuery(Vector vector) {
		if (vector == null || vector.isEmpty()) {
			return;
		}
		// size() is read again on every pass because processFromTable can insert join entries. The
		// index it returns lets the loop step past those entries instead of visiting them again.
		for (int index = 0; index < vector.size(); index++) {
			Object itemObject = vector.get(index);
			if (itemObject instanceof FromTable fromTable) {
				index = processFromTable(vector, fromTable, index);
			} else {
				// Everything that is not a FromTable goes through the general dispatch.
				transformQuery(itemObject);
			}
		}
	}

	/**
	 * Returns the index at which the outer loop should continue. It is the unchanged index unless
	 * joins were inserted.
	 */
	private int processFromTable(Vector vector, FromTable fromTable, int index) {
		Object tableNameObject = fromTable.getTableName();
		String aliasName = fromTable.getAliasName();
		if (aliasName == null && !isMultipleAliasMissing) {
			aliasName = "";
		}
		// Non-string table names, a null alias, or a query in which no column has been rewritten
		// yet get the default handling. Joins are added only when column rewriting ran before the
		// FROM list was reached.
		if (!(tableNameObject instanceof String) || aliasName == null || !movedColumnPresent) {
			super.transformQuery(fromTable);
			return index;
		}
		String tableName = removeQuotes((String) tableNameObject);
		boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);
		if (containsDoubleQuotes) {
			aliasName = removeQuotes(aliasName);
		}
		// Both the join definitions and the tracking record must contain the table. NetworkInfo
		// and SystemInfo have moved columns but no join entry, so they always take the default
		// path.
		if (!joinForMovedColumns.containsKey(tableName) || !isColumnMoved.containsKey(tableName)) {
			super.transformQuery(fromTable);
			return index;
		}
		// A FromTable that reaches this call is not passed to super.transformQuery.
		index = appendJoinsForMovedColumns(vector, fromTable, tableName, aliasName, index);
		return index;
	}

	/**
	 * For each moved column of this alias, inserts either the custom joins or the standard joins
	 * into the FROM vector and returns the index of the last entry the loop should skip.
	 */
	private int appendJoinsForMovedColumns(Vector vector, FromTable fromTable, String tableName, String aliasName, int index) {
		TreeMap<String, TreeMap<String, QueryJoinCriteria>> tableMap = joinForMovedColumns.get(tableName);
		TreeMap<String, TreeMap<String, QueryJoinCriteria>> customMap = customJoinsForMovedColumns.get(tableName);
		TreeMap<String, TreeSet<String>> movedColumns = isColumnMoved.get(tableName);
		// Another alias of the same table may have moved columns while this one has none; such a
		// FromTable gets neither joins nor default handling.
		if (!movedColumns.containsKey(aliasName)) {
			return index;
		}
		for (String column : movedColumns.get(aliasName)) {
			TreeMap<String, QueryJoinCriteria> joinTables = tableMap.get(column);
			TreeMap<String, QueryJoinCriteria> joinCriteriaTreeMap = customMap != null ? customMap.get(column) : null;
			// True when this FromTable carries its own non-empty join clause.
			boolean hasJoinClause = fromTable.getJoinClause() != null && !fromTable.getJoinClause().isEmpty();
			boolean isCustomTableJoin = customJoinsForMovedColumns.containsKey(tableName);
			// The join column is looked up only when the existing join expression uses a
			// transformed column; otherwise null is passed on.
			TableColumn joinColumn = hasJoinClause && isTransformedColumnPresent(fromTable.getJoinExpression()) ? getJoinColumn(fromTable.getJoinExpression()) : null;
			// Custom joins apply only if the table has custom joins, this FromTable is joined, its
			// join expression uses a transformed column, and a custom entry exists for this
			// column. In every other case the standard joins are used.
			if (isCustomTableJoin && hasJoinClause && (joinColumn != null) && joinCriteriaTreeMap != null) {
				for (Map.Entry<String,QueryJoinCriteria> entry : joinCriteriaTreeMap.entrySet()) {
					// add(index++, …) inserts at the FromTable's own position, so each custom join
					// lands before it and the FromTable shifts right. Trace: a FromTable at 4 with
					// keys CI and EntityInstanceAssociation gives CI at 4,
					// EntityInstanceAssociation at 5 and the FromTable at 6, and the returned 6
					// lets the loop step past the FromTable.
					vector.add(index++, constructJoinTable(fromTable, entry.getValue().getJoinType(), entry.getKey(), null, entry.getValue(), joinColumn));
				}
			} else {
				// Standard joins are emitted in descending key order, each inserted right after
				// the previous one. For Resources this gives EntityInstanceAssociation,
				// EntityDefinition, EntityCategories, CI, so each table follows the table its
				// conditions refer to; renaming a key changes this order.
				for (Map.Entry<String,QueryJoinCriteria> entry : joinTables.descendingMap().entrySet()) {
					QueryJoinCriteria joinConditions = entry.getValue();
					// The existing join column is passed on only when the table has no custom
					// joins at all.
					boolean useJoinColumn = (joinColumn != null) && !isCustomTableJoin;
					// Both branches insert directly after the last inserted entry: starting from a
					// FromTable at 4, the four Resources joins take positions 5 to 8 and 8 is
					// returned.
					if (hasJoinClause) {
						index++;
						vector.add(index, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
					} else {
						vector.add(++index, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
					}
				}
			}
			// Runs after each moved column's joins are inserted, so the alias map is rebuilt while
			// the vector holds the new entries.
			initAliasMap();
		}

		return index;
	}

	/**
	 * Give all the moved columns that needs to be transformed so as to identify the new table and changed column name
	 */
	private static TreeMap<String, TreeMap<String, ArrayList<String>>> initMovedColumns() {
		// Keys compare case-insensitively, so resources or RESOURCES in a query still match. Each
		// table gets one mapping, and a second put for the same table would replace the first.
		TreeMap<String, TreeMap<String, ArrayList<String>>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		result.put("Resources", createColumnMapping("CIID", "CIID", "CI"));
		//Network info added
		result.put("NetworkInfo", createColumnMapping("ISDHCP", "IS_DHCP", "NetworkInfo"));
		//System Info added
		result.put("SystemInfo", createColumnMapping("RAMSLOTSCOUNT", "RAM_SLOTS_COUNT", "SystemInfo"));
		// PortalUsers reads INSTANCE_ID from EntityInstanceAssociation, while Resources and
		// SoftwareInfo read CIID from CI.
		result.put("PortalUsers", createColumnMapping("CIID", "INSTANCE_ID", "EntityInstanceAssociation"));
		result.put("SoftwareInfo", createColumnMapping("CIID", "CIID", "CI"));
		//Accounts in MSP
		if (ServiceDeskUtil.isMSPLicense()) {
			// PortalAccounts is mapped only under an MSP license, matching the MSP-only joins in
			// initJoinFromTables.
			result.put("PortalAccounts", createColumnMapping("CIID", "INSTANCE_ID", "EntityInstanceAssociation"));
		}
		return result;
	}
	/**
	 *  Returns the joins for columns that are moved to the new association table and fills {@link #customJoinsForMovedColumns}
	 */
	private TreeMap<String,TreeMap<String,TreeMap<String,QueryJoinCriteria>>> initJoinFromTables(){
		// Builds old table, then old column, then joined table, then criteria. Inner keys sort
		// case-insensitively and appendJoinsForMovedColumns walks them in descending order, so the
		// key names decide the emitted join order.
		TreeMap<String,TreeMap<String,TreeMap<String,QueryJoinCriteria>>> result=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		TreeMap<String,TreeMap<String,QueryJoinCriteria>> columnMap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		/**
		 * Refers to the tables to be joined and the additional conditions
		 */
		TreeMap<String,QueryJoinCriteria> newTableJoins=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/**
		 * Refers to the join type and the conditions of a single joined table
		 */
		QueryJoinCriteria joinCriteria=new QueryJoinCriteria();
		// Every join defined in this method is a LEFT JOIN, so rows of the old table are kept when
		// no association exists.
		joinCriteria.setJoinType("LEFT JOIN");
		//From Resources LEFT JOIN EntityInstanceAssociation ON Resources.RESOURCEID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID OR EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID IS NULL
		joinCriteria.addParentCondition("Resources","RESOURCEID", "EntityInstanceAssociation",	 "ASSOCIATED_INSTANCE_ID","=","AND");
		// addCondition takes either another table and column or a literal value such as NULL as
		// its third argument.
		joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
		newTableJoins.put("EntityInstanceAssociation",joinCriteria);
		// A new QueryJoinCriteria is created for each joined table, because the map keeps a
		// reference and further conditions added to the old instance would also change the stored
		// entry.
		joinCriteria=new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
		newTableJoins.put("CI",joinCriteria);
		joinCriteria=new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("EntityDefinition","ENTITY_ID", "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID","=","AND");
		newTableJoins.put("EntityDefinition",joinCriteria);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("EntityCategories","CATEGORY_ID", "EntityDefinition", "CATEGORY_ID","=","AND");
		// addSingleQuotes makes the category name a string literal, restricting EntityCategories
		// to the asset category.
		joinCriteria.addCondition("EntityCategories", "NAME", addSingleQuotes("asset"), "=", "AND");
		newTableJoins.put("EntityCategories",joinCriteria);
		columnMap.put("CIID",newTableJoins);
		result.put("Resources",columnMap);

		//Portal Users
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Both ids are looked up once and reused by the PortalUsers join and the
		// CIAdditionalFields custom join. fetchPeopleEntityID gives 0 when its lookup throws,
		// while userEntityID may be null.
		Long peopleEntityID = fetchPeopleEntityID();
		Long userEntityID = SDModuleUtil.getEntityID("user");

		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		//LEFT JOIN EntityInstanceAssociation ON PortalUsers.USERID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID
		joinCriteria.addParentCondition("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, true);
		// A null user entity id becomes ASSOCIATED_ENTITY_ID IS NULL instead of an equality
		// comparison.
		addEntityIdCondition(joinCriteria, "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", userEntityID, "AND");
		joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(peopleEntityID), "=", "AND");
		newTableJoins.put("EntityInstanceAssociation", joinCriteria);
		columnMap.put("CIID", newTableJoins);
		result.put("PortalUsers", columnMap);

		//Software Info
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		//LEFT JOIN EntityInstanceAssociation ON SoftwareInfo.SOFTWAREINFOID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID OR EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID IS NULL
		joinCriteria.addParentCondition("SoftwareInfo", "SOFTWAREINFOID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND");
		joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "OR");
		newTableJoins.put("EntityInstanceAssociation", joinCriteria);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
		newTableJoins.put("CI", joinCriteria);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("EntityDefinition","ENTITY_ID", "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID","=","AND");
		newTableJoins.put("EntityDefinition",joinCriteria);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addCondition("EntityCategories","CATEGORY_ID", "EntityDefinition", "CATEGORY_ID","=","AND");
		joinCriteria.addCondition("EntityCategories", "NAME", addSingleQuotes("software"), "=", "AND");
		newTableJoins.put("EntityCategories",joinCriteria);
		columnMap.put("CIID",newTableJoins);
		result.put("SoftwareInfo", columnMap);

		//Custom joins
		//LEFT JOIN EntityInstanceAssociation ON CIAdditionalFields.CIID = EntityInstanceAssociation.INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <user entity> AND EntityInstanceAssociation.ENTITY_ID = <people entity>, with the main expression replaced by PortalUsers.USERID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID","=","AND", false, true);
		addEntityIdCondition(joinCriteria, "EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", userEntityID, "AND");
		joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(peopleEntityID), "=", "AND");
		joinCriteria.addMainExpressionReplacer("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
		newTableJoins.put("EntityInstanceAssociation", joinCriteria);
		columnMap.put("CIID", newTableJoins);
		// Custom joins go into the field rather than the returned map, so they are read only by
		// the custom branch of appendJoinsForMovedColumns. They are keyed by the old table
		// PortalUsers even though the parent condition names CIAdditionalFields.
		customJoinsForMovedColumns.put("PortalUsers", columnMap);

		//Asset Join resources
		//Resources LEFT JOIN CI ON Resources.CIID = CI.CIID LEFT JOIN EntityInstanceAssociation ON Resources.RESOURCEID = EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID AND EntityInstanceAssociation.INSTANCE_ID=CI.CIID AND (EntityInstanceAssociation.ASSOCIATED_ENTITY_ID IN (<asset entity ids>) OR EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID IS NULL)
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		// The custom branch emits keys in ascending order, so CI is placed before
		// EntityInstanceAssociation, whose conditions refer to it.
		joinCriteria.addParentCondition("Resources", "CIID", "CI", "CIID", "=", "AND");
		newTableJoins.put("CI", joinCriteria);

		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		// The number of asset ids found decides which form of the ASSOCIATED_ENTITY_ID condition
		// is built below.
		List<Long> assetEntityIds = getAssetEntityIds();
		joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
		QueryJoinCondition assetSiblingCondition = new QueryJoinCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "AND", false, false);
		if (assetEntityIds != null && !assetEntityIds.isEmpty()) {
			// Example: ids 3, 7 and 9 give the value (3, 7, 9) for IN. getAssetEntityIds already
			// returns them sorted and without duplicates.
			String entityIdList = "(" + assetEntityIds.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
			joinCriteria.addConditionWithSibling("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", entityIdList, "IN", "AND", assetSiblingCondition, "OR");
		} else {
			// With no ids collected, falls back to a single id, trying asset before asset_asset.
			Long assetEntityID = getFirstAvailableEntityId("asset", "asset_asset");
			if (assetEntityID != null) {
				joinCriteria.addConditionWithSibling("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(assetEntityID), "=", "AND", assetSiblingCondition, "OR");
			} else {
				// If no asset entity id is known either, only the IS NULL test is added, joined
				// with AND.
				joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "AND");
			}
		}
		joinCriteria.addMainExpressionReplacer("Resources", "RESOURCEID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
		newTableJoins.put("EntityInstanceAssociation", joinCriteria);
		columnMap.put("CIID", newTableJoins);
		customJoinsForMovedColumns.put("Resources", columnMap);

		// SoftwareInfo LEFT JOIN CI ON SoftwareInfo.CIID = CI.CIID LEFT JOIN EntityInstanceAssociation ON SoftwareInfo.SOFTWAREINFOID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID AND EntityInstanceAssociation.INSTANCE_ID=CI.CIID AND (EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <software entity> OR EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID IS NULL)
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		joinCriteria.addParentCondition("SoftwareInfo", "CIID", "CI", "CIID", "=", "AND");
		newTableJoins.put("CI", joinCriteria);

		joinCriteria = new QueryJoinCriteria();
		joinCriteria.setJoinType("LEFT JOIN");
		Long softwareEntityID = SDModuleUtil.getEntityID("software");
		joinCriteria.addCondition("CI", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND");
		QueryJoinCondition softwareSiblingCondition = new QueryJoinCondition("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "NULL", "IS", "AND", false, false);
		// The two helpers turn a missing software id into IS NULL rather than an equality
		// comparison.
		joinCriteria.addConditionWithSibling("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", getEntityConditionValue(softwareEntityID), getEntityConditionOperator(softwareEntityID), "AND", softwareSiblingCondition, "OR");
		joinCriteria.addMainExpressionReplacer("SoftwareInfo", "SOFTWAREINFOID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
		newTableJoins.put("EntityInstanceAssociation", joinCriteria);
		columnMap.put("CIID", newTableJoins);
		customJoinsForMovedColumns.put("SoftwareInfo", columnMap);


		//MSP license only
		if(ServiceDeskUtil.isMSPLicense()) {

			//Accounts
			columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// Looked up once and shared by both MSP account joins; it is 0 when the APIMAPPING
			// lookup throws.
			Long accountEntityID = fetchAccountEntityID();
			//From PortalAccounts LEFT JOIN EntityInstanceAssociation ON PortalAccounts.ACCOUNTID = EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <account entity> AND EntityInstanceAssociation.ENTITY_ID = <account CI entity>
			joinCriteria = new QueryJoinCriteria();
			joinCriteria.setJoinType("LEFT JOIN");
			joinCriteria.addParentCondition("PortalAccounts", "ACCOUNTID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, true);
			joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(SDModuleUtil.getEntityID("account")), "=", "AND");
			joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(accountEntityID), "=", "AND");
			newTableJoins.put("EntityInstanceAssociation", joinCriteria);
			columnMap.put("CIID", newTableJoins);
			// Only the MSP branch adds PortalAccounts to both maps, matching initMovedColumns.
			result.put("PortalAccounts", columnMap);

			//CIAdditionalField custom Join for Accounts
			//LEFT JOIN EntityInstanceAssociation ON CIAdditionalFields.CIID = EntityInstanceAssociation.INSTANCE_ID AND EntityInstanceAssociation.ASSOCIATED_ENTITY_ID = <account entity> AND EntityInstanceAssociation.ENTITY_ID = <account CI entity>, with the main expression replaced by PortalAccounts.ACCOUNTID=EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID
			columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			joinCriteria = new QueryJoinCriteria();
			joinCriteria.setJoinType("LEFT JOIN");
			joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND", false, true);
			joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(SDModuleUtil.getEntityID("account")), "=", "AND");
			joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(accountEntityID), "=", "AND");
			joinCriteria.addMainExpressionReplacer("PortalAccounts", "ACCOUNTID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, false);
			newTableJoins.put("EntityInstanceAssociation", joinCriteria);
			columnMap.put("CIID", newTableJoins);
			customJoinsForMovedColumns.put("PortalAccounts", columnMap);
		}
		return result;
	}

	/**
	 * Resolves the entity named in the APIMAPPING row matched on OLDTABLENAME with people. Any
	 * exception, including a missing row, returns 0 rather than null.
	 */
	private static Long fetchPeopleEntityID() {
		try {
			DataObject apiMappingDo = DataAccessUtil.getInstance().get("APIMAPPING", new Criteria(new Column("APIMAPPING", "OLDTABLENAME"), "people", 0));
			return SDModuleUtil.getEntityID(apiMappingDo.getRow("APIMAPPING").getString("ENTITYNAME"));
		} catch (Exception exp) {
			return 0L;
		}
	}

	/**
	 * Same lookup as fetchPeopleEntityID, matched on AccountCI; any exception returns 0.
	 */
	private static Long fetchAccountEntityID() {
		try {
			DataObject apiMappingDo = DataAccessUtil.getInstance().get("APIMAPPING", new Criteria(new Column("APIMAPPING", "OLDTABLENAME"), "AccountCI", 0, false));
			return SDModuleUtil.getEntityID(apiMappingDo.getRow("APIMAPPING").getString("ENTITYNAME"));
		} catch (Exception exp) {
			return 0L;
		}
	}

	/**
	 * Does nothing when the criteria, table or column is null. Example: entity id 12 adds = 12,
	 * while a null id adds IS NULL.
	 */
	private static void addEntityIdCondition(QueryJoinCriteria joinCriteria, String tableName, String columnName, Long entityId, String logicalConnector) {
		if (joinCriteria == null || tableName == null || columnName == null) {
			return;
		}
		joinCriteria.addCondition(tableName, columnName, getEntityConditionValue(entityId), getEntityConditionOperator(entityId), logicalConnector);
	}

	private static String getEntityConditionOperator(Long entityId) {
		return entityId == null ? "IS" : "=";
	}

	private static String getEntityConditionValue(Long entityId) {

		return entityId == null ? "NULL" : String.valueOf(entityId);
	}

	/**
	 * Tries the names in order, skipping null or empty ones, and returns the first id that is not
	 * null. It returns null when none resolves or the array is null; for example, asset_asset then
	 * asset gives asset's id only when asset_asset resolves to null.
	 */
	private static Long getFirstAvailableEntityId(String... entityNames) {
		if (entityNames == null) {
			return null;
		}
		for (String entityName : entityNames) {
			if (entityName == null || entityName.isEmpty()) {
				continue;
			}
			Long entityId = SDModuleUtil.getEntityID(entityName);
			if (entityId != null) {
				return entityId;
			}
		}
		return null;
	}

	@Override
	public void postProcess() {
		// Removes the comment clauses that transformQuery(TableColumn) set on each rewritten
		// column.
		removeCommentClause(statement);
	}

	/**
	 * Collects the assets entity id which will then be used for OR criteria for showing EntityInstanceAssociation
	 */
	private List<Long> getAssetEntityIds() {
		// The TreeSet removes duplicates and sorts ascending, so an id reached through the root,
		// its child modules and the category lookup appears once. Example: root 7, children 9 and
		// 7, category id 3 gives [3, 7, 9].
		TreeSet<Long> entityIds = new TreeSet<>();
		Long assetRootEntityId = getFirstAvailableEntityId("asset_asset", "asset");
		if (assetRootEntityId != null) {
			entityIds.add(assetRootEntityId);
			// A failure to read child modules is ignored, so the root id and the category ids are
			// still returned.
			try {
				List<Long> childModules = SDModuleUtil.getChildModules(assetRootEntityId);
				if (childModules != null) {
					entityIds.addAll(childModules);
				}
			} catch (Exception ignored) {
			}
		}
		// Category ids are added even when no root entity id was found.
		entityIds.addAll(getAssetEntityIdsByCategory());
		return new ArrayList<>(entityIds);
	}

	private List<Long> getAssetEntityIdsByCategory() {
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("EntityDefinition");
		tableNames.add("EntityCategories");

		// The cached store is registered along with the two tables it is built from.
		String cacheName = "EntityDefinition_REPORTS_RECORDS";

		RecordStore edStore = (RecordStore) CacheUtil.getFromCache(cacheName, tableNames, true);
		// On a cache miss, loads the EntityDefinition rows joined to EntityCategories on
		// CATEGORY_ID and filtered by the category name asset into an in-memory store indexed on
		// ENTITY_ID.
		if (edStore == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			Join entityCategoryJoin = new Join("EntityDefinition", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1);
			sql.addJoin(entityCategoryJoin);
			sql.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
			sql.addSelectColumn(Column.getColumn("EntityCategories", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", 0));
			edStore = RecordStores.indexedStoreBuilder().addIndex(new Index[]{Indexes.createNonUniqueIndex("ENTITY_ID")}).asIndexStore();
			edStore.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
			// A failure to cache is printed and ignored; the newly built store is still used for
			// this call.
			try {
				CacheUtil.addToCache(cacheName, edStore, tableNames);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returns ENTITY_ID for every record; repeats are possible and are removed by the caller's
		// TreeSet.
		return edStore.stream().map(record -> record.getLong("ENTITY_ID")).collect(Collectors.toList());
	}

	@Override
	public void newInstance(SelectQueryStatement selectQueryStatement) {
		// Rewrites another statement with this instance. Nothing here resets the maps,
		// isColumnMoved or movedColumnPresent, so they carry over from earlier transformations.
		if (selectQueryStatement != null) {
			transformQuery(selectQueryStatement);
		}
	}
}
