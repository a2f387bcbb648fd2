package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for migrating custom reports: flattening report rows into maps, resolving column IDs
 * within a module, writing resolved IDs back and logging reports that have lost their data.
 */
public class APIReportMigratorUtil {
	
	private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());
	
	
	
	// converting each record in the table to a Map
		// Source_Table will be set as field
		// Necessary fields from the table will be fetched
		private List<Map<String, Object>> convertDataObjectToListHelper(
				DataObject dataObject,
				String sourceTable
			) throws Exception {
				// Returns an empty list when the DataObject is null or lacks the source table.
				// Otherwise it returns one map per row, so duplicate rows stay as separate
				// entries.
				List<Map<String, Object>> resultList = new ArrayList<>();
				
				if (dataObject != null && dataObject.containsTable(sourceTable)) {
					Iterator iterator = dataObject.getRows(sourceTable);
					
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						Map<String, Object> rowMap = new HashMap<>();
						
						// Every map carries its source table, because the Failed_* keys differ per
						// table and callers need to know which set is present. An unlisted table
						// yields a map with only this key plus any report details.
						rowMap.put("Source_Table", sourceTable);
						
						switch (sourceTable) {
							case "CustomReport_DisplayCols":
								rowMap.put("Failed_Display_Column_Id", row.get("DISPLAY_COLID"));
								rowMap.put("Failed_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "MatrixReportDetails":
								rowMap.put("Failed_Group_Left_Column", row.get("GROUP_LEFT_COLUMN"));
								rowMap.put("Failed_Group_Top_Column", row.get("GROUP_TOP_COLUMN"));
								rowMap.put("Failed_Summary_Column", row.get("SUMMARY_COLUMN"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReportFilterColumns":
								rowMap.put("Failed_Filter_Id", row.get("FILTERID"));
								rowMap.put("Failed_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_DateFilter":
								rowMap.put("Failed_Date_Filter_ID", row.getLong("DATEFILTER_ID"));
								rowMap.put("Failed_Date_Filter_Column_ID", row.getLong("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_Sorting":
								rowMap.put("Failed_Sorting_ID", row.getLong("SORTING_COLID"));
								rowMap.put("Failed_Sort_Column_ID", row.getLong("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_Grouping":
								rowMap.put("Failed_Grouping_ID", row.getLong("GROUPING_COLID"));
								rowMap.put("Failed_Group_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "AdvMatrixReportDetails":
								rowMap.put("Failed_Report_ID", row.getLong("REPORTID"));
								rowMap.put("Failed_Column_Group", row.get("COLUMN_GROUP"));
								rowMap.put("Failed_Column_Group2", row.get("COLUMN_GROUP2"));
								rowMap.put("Failed_Column_Group3", row.get("COLUMN_GROUP3"));
								rowMap.put("Failed_Column_Group4", row.get("COLUMN_GROUP4"));
								rowMap.put("Failed_Column_Group5", row.get("COLUMN_GROUP5"));
								rowMap.put("Failed_Row_Group1", row.get("ROW_GROUP1"));
								rowMap.put("Failed_Row_Group2", row.get("ROW_GROUP2"));
								rowMap.put("Failed_Row_Group3", row.get("ROW_GROUP3"));
								rowMap.put("Failed_Row_Group4", row.get("ROW_GROUP4"));
								rowMap.put("Failed_Row_Group5", row.get("ROW_GROUP5"));
								rowMap.put("Failed_Summary_Column", row.get("SUMMARY_COLUMN"));
								break;
						}
						
						
						// Set the old_module_id
						try {
							switch (sourceTable) {
								case "CustomReport_DisplayCols":
								case "CustomReportFilterColumns":
								case "CustomReport_DateFilter":
								case "CustomReport_Sorting":
								case "CustomReport_Grouping": {
									Object columnId = row.get("COLUMN_ID");
									
									logger.log(Level.FINE, "Processing display column with column ID: " + columnId + " for report ID: " + rowMap.get("Failed_Report_ID"));
									
									// A null column ID or an unsuccessful lookup is only logged.
									// The map is still kept.
									if (columnId != null) {
										if (findAndSetOldModuleId(rowMap, columnId)) {
											logger.log(Level.INFO, "Successfully found old module ID for display column with column ID: " + columnId);
										} else {
											logger.log(Level.WARNING, "Failed to find old module ID for display column with column ID: " + columnId);
										}
									} else {
										logger.log(Level.WARNING, "Column ID is null for display column in report ID: " + rowMap.get("Failed_Report_ID"));
									}
									break;
								}
									
								case "AdvMatrixReportDetails":
								case "MatrixReportDetails":
									logger.log(Level.FINE, "Processing matrix report with report ID: " + rowMap.get("Failed_Report_ID"));
									
									// Try to fetch module ID from any available column in the matrix report
									boolean foundModuleId = false;
									String[] columns = null;
									
									// The candidate columns are tried in this order. The first one
									// that resolves wins, and the later ones are never consulted.
									if (sourceTable.equals("AdvMatrixReportDetails")) {
										columns = new String[] {
											"COLUMN_GROUP", "COLUMN_GROUP2", "COLUMN_GROUP3", "COLUMN_GROUP4", "COLUMN_GROUP5",
											"ROW_GROUP1", "ROW_GROUP2", "ROW_GROUP3", "ROW_GROUP4", "ROW_GROUP5", "SUMMARY_COLUMN"
										};
									} else {
										columns = new String[] {
											"GROUP_LEFT_COLUMN", "GROUP_TOP_COLUMN", "SUMMARY_COLUMN"
										};
									}
									
									for (String column : columns) {
										Object columnId = row.get(column);
										if (columnId != null) {
											logger.log(Level.FINE, "Trying column: " + column + " with column ID: " + columnId);
											if (findAndSetOldModuleId(rowMap, columnId)) {
												logger.log(Level.INFO, "Found old module ID from " + column + " for report ID: " + rowMap.get("Failed_Report_ID"));
												foundModuleId = true;
												break;
											}
										}
									}
									
									if (!foundModuleId) {
										logger.log(Level.WARNING, "Failed to find old module ID for any column in matrix report ID: " + rowMap.get("Failed_Report_ID"));
									}
									break;
									
								default:
									// No action needed for other tables
									break;
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error processing old module ID for " + sourceTable + " with report ID: " + rowMap.get("Failed_Report_ID"), e);
						}
						
						
						// Check if CustomReport_Details table is present
						if(dataObject.containsTable("CustomReport_Details")) {
							
							// Get the report id
							Long reportId = (Long) rowMap.get("Failed_Report_ID");
							
							// Get the row from the report details table
							if(reportId != null) {
	
								Row customReportDetailsRow = dataObject.getRow("CustomReport_Details", 
																													// criteria
																													new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
								
								if(customReportDetailsRow != null) {
									
									// Module id
									Long moduleId = (Long) customReportDetailsRow.getLong("MODULE_ID");
									// The report's current module is stored so that it can be used
									// as the key into New_Report_Modules below.
									rowMap.put("New_Module_ID", moduleId);
									
									// Report type id
									rowMap.put("Failed_Report_Type_ID", customReportDetailsRow.getLong("REPORTTYPE_ID"));
									
									// Owner id
									rowMap.put("Owner_ID", customReportDetailsRow.getLong("OWNERID"));
									
									
									// Check if New_Report_Modules table is present
									if(dataObject.containsTable("New_Report_Modules")) {
										
										// Get the row from the report modules table
										Row reportModulesRow = dataObject.getRow("New_Report_Modules", 
																																					// criteria
																																					new Criteria(Column.getColumn("New_Report_Modules", "MODULE_ID"), moduleId, 0));
										
										if(reportModulesRow != null) {
											
											// Set the entity name
											rowMap.put("New_Entity_Name", reportModulesRow.get("ENTITY_NAME"));
										}
									}
								}
							}
						}
						
						// Added regardless of which lookups succeeded, so consumers must expect
						// any non-Failed_* key to be absent.
						resultList.add(rowMap);
						
					 } // While loop ends
				 } // If statement ends
		
				 return resultList;
		}
		
		
		// Finds the column ID of the given table and column within the given module
		public Long fetchColumnId(Long moduleId, String table, String column, String referTable, String referColumn) {
			
			// Defensive check: ensure required parameters are not null
			if (moduleId == null || table == null || column == null) {
				logger.log(Level.WARNING, "Invalid parameters: moduleId, table, and column cannot be null");
				return null;
			}
			
			// Step 1: Build single query with all joins to get complete data
			SelectQueryImpl reportColumnDetailsQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			
			// ReportColumnDetails -> ReportSubModules
			Join rsmJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
			reportColumnDetailsQuery.addJoin(rsmJoin);
			
			// ReportSubModules -> Report_Modules
			Join rmJoin = new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
			reportColumnDetailsQuery.addJoin(rmJoin);
			
			// Single criteria with all conditions
			Criteria moduleIdCriteria = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0);
			Criteria tableNameCriteria;
			Criteria columnNameCriteria;
			
			// With a refer pair, the first query matches the referred column rather than the
			// requested one. Its rows are later filtered by submodule.
			if((referTable != null) && (referColumn != null)) {
				tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), referTable, 2, false);
				columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), referColumn, 2, false);
			} else {
				tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), table, 2, false);
				columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), column, 2, false);
			}
			
			reportColumnDetailsQuery.setCriteria(moduleIdCriteria.and(tableNameCriteria).and(columnNameCriteria));
			
			try {
				// Step 2: Execute once
				DataObject resultDO = DataAccessUtil.getInstance().get(reportColumnDetailsQuery);
				
				if(resultDO != null && resultDO.containsTable("ReportColumnDetails")) {
					
					// Step 3: Process based on the rules provided
					// Rule 1: If only one column exists, return it
					if(resultDO.size("ReportColumnDetails") == 1 && referColumn == null && referTable == null) {
						Row firstRow = resultDO.getFirstRow("ReportColumnDetails");
						if(firstRow != null) {
							return (Long) firstRow.getLong("COLUMN_ID");
						}
						return null;
					}
					
					// Rule 2: If a refer table and column are given, resolve the column through the mapped sub module
					if (referTable != null && referColumn != null) {
						// This second query resolves the requested table and column in the same
						// module. It only needs its first row, for the submodule it maps to.
						SelectQueryImpl findColumnIDQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("Report_Modules", "*"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
						
						// ReportColumnDetails -> ReportSubModules
						Join rsmJoin1 = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
						findColumnIDQuery.addJoin(rsmJoin1);
						
						// ReportSubModules -> Report_Modules
						Join rmJoin1 = new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
						findColumnIDQuery.addJoin(rmJoin1);
						
						// Single criteria with all conditions
						tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), table, 2, false);
						columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), column, 2, false);					
						findColumnIDQuery.setCriteria(moduleIdCriteria.and(tableNameCriteria).and(columnNameCriteria));
						
						DataObject findColumnIDDO = DataAccessUtil.getInstance().get(findColumnIDQuery);
						
						if(findColumnIDDO != null && findColumnIDDO.containsTable("ReportColumnDetails")) {
							Row findRow = findColumnIDDO.getFirstRow("ReportColumnDetails");
							// The submodule this column maps to selects which of the
							// referred-column rows from the first query is returned.
							Long childSubModuleId = (Long) findRow.getLong("MAP2SUBMODULE");
							
							// Find the row with this child_submodule_id from our already fetched data
							Row row = resultDO.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), childSubModuleId, 0));
							
							return (Long) row.getLong("COLUMN_ID");
						}
						
						return null;
					}
					
					return null;
					
				} else {
					// Step 4: If direct approach failed, try API mapping approach
					SelectQueryImpl apiMappingQuery = new SelectQueryImpl(Table.getTable("APIMAPPING"));
					apiMappingQuery.addSelectColumn(Column.getColumn("APIMAPPING", "*"));
					apiMappingQuery.setCriteria(
						new Criteria(Column.getColumn("APIMAPPING", "NEWCOLUMNNAME"), column, 0)
						.and(new Criteria(Column.getColumn("APIMAPPING", "NEWTABLENAME"), table, 2, false))
					);
					
					resultDO = DataAccessUtil.getInstance().get(apiMappingQuery);
					
					if(resultDO != null && resultDO.containsTable("APIMAPPING")) {
						Row mappingRow = resultDO.getFirstRow("APIMAPPING");
						if(mappingRow != null) {
							String oldTableName = (String) mappingRow.getString("OLDTABLENAME");
							String oldColumnName = (String) mappingRow.getString("OLDCOLUMNNAME");
							// The retry drops referTable and referColumn, so it always resolves
							// the plain old table and column pair.
							return fetchColumnId(moduleId, oldTableName, oldColumnName, null, null);
						}
					}
					
					return null;
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to fetch column ID for moduleId: " + moduleId + ", table: " + table + ", column: " + column, e);
				return null;
			}
			
		}
		
		
		// Update the display columns
		private void updateDisplayCols(Long displayColId, Long columnId) {
			
			// Defensive check: ensure displayColId is not null
			if (displayColId == null) {
				logger.log(Level.WARNING, "Display column ID cannot be null");
				return;
			}
			
			// Fetch the row
			SelectQueryImpl updateSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
			updateSelectQuery.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
			updateSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_DisplayCols", "DISPLAY_COLID"), displayColId, 0));
			
			try {
				DataObject resultDO = ResourcesUtil.getInstance().get(updateSelectQuery);
				
				if(resultDO != null && resultDO.containsTable("CustomReport_DisplayCols")) {
					Row row = resultDO.getFirstRow("CustomReport_DisplayCols");
					if(row != null) {
						row.set("COLUMN_ID", columnId);
						
						// Apply update
						resultDO.updateRow(row);
						ResourcesUtil.getInstance().update(resultDO);
						logger.log(Level.INFO, "Successfully updated display column ID: {0} with column ID: {1}", new Object[]{displayColId, columnId});
					}
				} else {
					logger.log(Level.WARNING, "No display column found with ID: " + displayColId);
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to update display column ID: " + displayColId, e);
			}
			
		}
		
		
		// Update the module id in the report details
		private void updateReportDetails(Long reportId, Long oldModuleId) {
			
			// Defensive check: ensure reportId is not null
			if (reportId == null) {
				logger.log(Level.WARNING, "Report ID cannot be null");
				return;
			}
			
			// Fetch the row
			SelectQueryImpl updateSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
			updateSelectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
			updateSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
			
			try {
				DataObject updateDo = ResourcesUtil.getInstance().get(updateSelectQuery);
				
				if(updateDo != null && updateDo.containsTable("CustomReport_Details")) {
					Row row = updateDo.getFirstRow("CustomReport_Details");
					if(row != null) {
						row.set("MODULE_ID", oldModuleId);
						
						// Apply update
						updateDo.updateRow(row);
						ResourcesUtil.getInstance().update(updateDo);
						logger.log(Level.INFO, "Successfully updated report ID: " + reportId + " with old module ID: " + oldModuleId);
					}
				} else {
					logger.log(Level.WARNING, "No report found with ID: " + reportId);
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to update report ID: " + reportId, e);
			}
			
		}
		
		
		// Logs the reports that have no entries in their report type's table
		public void getDataLossReports() {
			
			logger.log(Level.INFO, "=============== API Reports Migration :: Data Loss Reports Start ===============");
			
			
			SelectQuery customReportDetailsSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
			customReportDetailsSelectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
			// Limited to the three report types that the switch below maps to a check table.
			customReportDetailsSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), Arrays.asList(1, 3, 4).toArray(), 8));
			
			try {
				
				DataObject customReportDetailsDo = ResourcesUtil.getInstance().get(customReportDetailsSelectQuery);
				
				if(customReportDetailsDo != null && customReportDetailsDo.containsTable("CustomReport_Details")) {
					
					Iterator customReportDetailsIter = customReportDetailsDo.getRows("CustomReport_Details");
					
					if(customReportDetailsIter != null) {	
						
						while (customReportDetailsIter.hasNext()) {
							Row customReportDetailsRow = (Row) customReportDetailsIter.next();	
							
							Long reportId = customReportDetailsRow.getLong("REPORTID");
							Long moduleId = customReportDetailsRow.getLong("MODULE_ID");
							Long reportTypeId = customReportDetailsRow.getLong("REPORTTYPE_ID");
							String reportName = customReportDetailsRow.getString("REPORT_NAME");
							
							// Define the check table
							String checkTableName = null;
							
							// Pick the check table by report type
							switch(reportTypeId.intValue()) {
								// Type 1 is checked against display columns, type 3 against
								// MatrixReportDetails, and type 4 against AdvMatrixReportDetails.
								case 1:
									checkTableName = "CustomReport_DisplayCols";
									break;
								case 3:
									checkTableName = "MatrixReportDetails";
									break;
								case 4:
									checkTableName = "AdvMatrixReportDetails";
									break;
								default:
									logger.log(Level.INFO, "Invalid report type ID: " + reportTypeId);
									break;
							}
							
							// Check if the report has any entries in the check table
							if(checkTableName != null && checkForEmptyRecords(checkTableName, reportId)) {
								logger.log(Level.INFO, "Data Loss Report ID: " + reportId + " Module ID: " + moduleId + " Report Type ID: " + reportTypeId);
								logger.log(Level.INFO, "No entries found for report ID: " + reportId + "| report name : " + reportName);
							} else {
								logger.log(Level.INFO, "Entries found for report ID: " + reportId);
							}
							
						}
						
					}
				
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to fetch report details", e);
			}
			
			logger.log(Level.INFO, "=============== API Reports Migration :: Data Loss Reports End ===============");
			
		}
		
		
		// Helper method to check if no record of the report exists in the table
		private boolean checkForEmptyRecords(String tableName, Long reportId) {
			
			// Null arguments are treated as having no records, so such reports are reported as
			// data loss.
			if(reportId == null || tableName == null) {
				return true;
			}
			
			String REPORTID = "REPORTID";
			
			// Select query
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, REPORTID), reportId, 0));
			
			try {
				
				// Fetch the data
				DataObject result = ResourcesUtil.getInstance().get(selectQuery);
				
				// If no entries are found
				if((result == null) || (result != null && !result.containsTable(tableName))) {
					return true;
				}
				
			} catch (Exception e) {
				// A failed query falls through to false, so a report whose check errors out is
				// counted as having entries rather than as data loss.
				logger.log(Level.SEVERE, "Failed to fetch display cols", e);
			}
			
			// Default return value
			return false;
		}
	
}
