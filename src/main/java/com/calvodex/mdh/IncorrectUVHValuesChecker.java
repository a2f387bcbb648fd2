/*
 * For each helpdesk known to MDHSettings, walks every table listed in TableDetails and checks each
 * primary-key column that has a unique value generator against its sequence row: SeqGenState for
 * the default helpdesk, or SDSeqGenState rows filtered by HELPDESKID otherwise. Values outside the
 * allowed range are collected into a report map and logged. Outside server startup, missing
 * sequence rows are also inserted, and CURRENTBATCHEND values below the table's maximum key are
 * raised to it. The helpers read the current helpdesk from MDHThreadLocal, so
 * incorrectSeqValuesChanger sets it for each helpdesk before calling them and restores the
 * caller's value at the end. isInAllowedPortalRange reads isAssetBuild, which
 * incorrectSeqValuesChanger sets before its loop.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncorrectUVHValuesChecker
{
    private static final Logger OUT = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());
    
	private static final String HELPDESKID = "HELPDESKID";
	
	private static final String SDSEQGENSTATE = "SDSeqGenState";

	/**
	 * Read once at class load; comparing the current helpdesk with it selects SeqGenState or
	 * SDSeqGenState in every helper.
	 */
	private static final Long DEFAULTHELPDESKID = MDHSettings.getInstance().getDefaultHelpdeskId();

	/**
	 * Report key for table maxima outside the allowed range; the other report entries are keyed by
	 * the sequence table name.
	 */
	private static final String TABLEMAXPK_NOT_IN_PROPERRANGE = "TABLEMAXPK_NOT_IN_PROPERRANGE";

	public static final String SEQID = "SeqID";

	/**
	 * Set at the start of each run from the AaaService lookup; while true, isInAllowedPortalRange
	 * accepts every value.
	 */
	private static Boolean isAssetBuild = null;

	/**
	 * Appends data under key, creating a list when the key is absent or its list is empty.
	 * Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList to let later calls
	 * add to it; two calls with one key leave a list of two strings.
	 */
	private static void addToIncorrectSeqRecord(String key, String data, HashMap<String, ArrayList<String>> incorrectSequenceRecordsMap)
	{
		ArrayList<String> errorMessage = incorrectSequenceRecordsMap.get(key);
		if (errorMessage == null || errorMessage.size() == 0)
		{
			incorrectSequenceRecordsMap.put(key, new ArrayList<>(Arrays.asList(data)));
		}
		else
		{
			errorMessage.add(data);
		}
	}

	/**
	 * Overwrites CURRENTBATCHEND for seqName in the current helpdesk's sequence table; for
	 * non-default helpdesks the HELPDESKID condition keeps rows of other helpdesks with the same
	 * SEQNAME untouched.
	 */
	private static void resolveIncorrectSeqValues(String seqName, Long tablemaxValue) throws Exception
	{
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		String seqTableName = helpdeskid.equals(DEFAULTHELPDESKID) ? "SeqGenState" : SDSEQGENSTATE;
		UpdateQuery updateQuery = new UpdateQueryImpl(seqTableName);
		updateQuery.setUpdateColumn("CURRENTBATCHEND", tablemaxValue);
		Criteria cri = new Criteria(Column.getColumn(seqTableName, "SEQNAME"), seqName, 0);
		if (!helpdeskid.equals(DEFAULTHELPDESKID))
		{
			cri = cri.and(new Criteria(Column.getColumn(seqTableName, HELPDESKID), helpdeskid, 0));
		}
		updateQuery.setCriteria(cri);
		DataAccess.update(updateQuery);
	}

	/**
	 * Returns MAX(columnName) restricted to the current helpdesk's rows. Common MDH tables, and
	 * direct MDH tables with a nullable HELPDESKID, use the range criteria; direct tables with a
	 * non-null HELPDESKID match it exactly; other MDH tables get criteria from
	 * updateHelpdeskCriteria; all remaining tables are unfiltered. Returns 0 when the query fails
	 * or MAX is null.
	 */
	private static long getMaxValue(String tableName, String columnName, TableDefinition tableDef) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if (MDHSettings.getInstance().getCommonMDHTables().contains(tableName))
		{
			query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
		}
		// If the table is mdTable and HelpdeskId is Nullable then Allowed Criteria should be added
		else if (MDHSettings.getInstance().isDirectMDHTable(tableName))
		{
			ColumnDefinition helpdeskColumnDef = tableDef.getColumnDefinitionByName(HELPDESKID);
			if (helpdeskColumnDef.isNullable())
			{
				query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
			}
			else
			{
				query.setCriteria(new Criteria(Column.getColumn(tableName, HELPDESKID), helpdeskid, 0));
			}
		}
		//Updating additional criteria specific to mdhTables
		else if (MDHSettings.getInstance().isMDHTable(tableName))
		{
			MDHSettings.getInstance().updateHelpdeskCriteria(query);
		}
		// Collected through a list because a lambda can only capture effectively final locals; the
		// aggregate query yields one value, read at index 0.
		List<Object> maxvalue = new ArrayList<>();
        try {
            Records.query(query).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY).forAll(recordSet -> recordSet.forEach(record -> {
                maxvalue.add(record.getValues().get(0));
            }));
        } catch (Exception e) {
            OUT.log(Level.INFO, "Exception: " + e.getMessage());
            // A failed query is treated like an empty table, and callers act only on values above
            // 0, so the column is then skipped.
            return 0;
        }
        if (maxvalue.get(0) == null)
        {
            return 0;
        }
        // Integer results are widened; any other value is cast to Long, so the column is expected
        // to hold INTEGER or BIGINT values.
        return (maxvalue.get(0) instanceof Integer) ? ((Integer) maxvalue.get(0)).longValue() : (long) maxvalue.get(0);
    }

	/**
	 * Loads TABLE_ID and TABLE_NAME for every TableDetails row once; the same result is reused for
	 * every helpdesk.
	 */
	private static DataObject getTableDetailsDObj() throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
		return DataAccess.get(query);
	}

	/**
	 * Loads the current helpdesk's sequence rows: every column of SeqGenState for the default
	 * helpdesk, or three columns of SDSeqGenState filtered by HELPDESKID. The caller then looks
	 * rows up in memory by SEQNAME.
	 */
	private static DataObject fetchSeqGenStateDO() throws Exception
	{
		SelectQuery query = null;
		if (DEFAULTHELPDESKID.equals(MDHThreadLocal.getHelpdesk()))
		{
			query = new SelectQueryImpl(Table.getTable("SeqGenState"));
			query.addSelectColumn(Column.getColumn("SeqGenState", "*"));
		}
		else
		{
			query = new SelectQueryImpl(Table.getTable(SDSEQGENSTATE));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, SEQID));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "SEQNAME"));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "CURRENTBATCHEND"));
			query.setCriteria(new Criteria(Column.getColumn(SDSEQGENSTATE, HELPDESKID), MDHThreadLocal.getHelpdesk(), 0));
		}
		return DataAccess.get(query);
	}

	/**
	 * Keeps table column order; an empty result makes the caller skip the table.
	 */
	private static List<ColumnDefinition> getPKUVHCols(TableDefinition tableDef)
	{
		List<ColumnDefinition> uvhCols = new ArrayList<>();
		// Collect primary-key columns that use unique value generation
		List cols = tableDef.getColumnList();
		for (Object c : cols)
		{
			ColumnDefinition cd = (ColumnDefinition) c;
			if (cd.getUniqueValueGeneration() != null && tableDef.getPrimaryKey().getColumnList().contains(cd.getColumnName()))
			{
				uvhCols.add(cd);
			}
		}
		return uvhCols;
	}

	/**
	 * Returns false only when the build is not an asset build, the table is an MDH table but not a
	 * common one, and isInAllowedRange rejects the value; every other table passes. Common MDH
	 * tables are already range-filtered in getMaxValue.
	 */
	private static boolean isInAllowedPortalRange(String tableName, Long maxValue) throws Exception
	{
		if (!isAssetBuild && MDHSettings.getInstance().isMDHTable(tableName) && !MDHSettings.getInstance().getCommonMDHTables().contains(tableName) && !MDHSettings.getInstance().isInAllowedRange(maxValue))
		{
			return false;
		}
		return true;
	}

	/**
	 * HELPDESKID is only set for SDSeqGenState, because SeqGenState rows are not tied to a
	 * helpdesk here.
	 */
	private static void addNewSeqgenstateEntry(String seqName, long tableMaxValue) throws Exception
	{
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		String seqTableName = helpdeskid.equals(DEFAULTHELPDESKID) ? "SeqGenState" : SDSEQGENSTATE;
		WritableDataObject wrDob = new WritableDataObject();
		Row rdob = new Row(seqTableName);
		rdob.set("SEQNAME", seqName);
		rdob.set("CURRENTBATCHEND", tableMaxValue);
		if (!helpdeskid.equals(DEFAULTHELPDESKID))
		{
			rdob.set(HELPDESKID, helpdeskid);
		}
		wrDob.addRow(rdob);
		DataAccess.add(wrDob);
	}

	/**
	 * Returns true when any out-of-range value was found or the run threw, and false when skipped
	 * or clean. With isCalledViaServerStartup true it only checks stored CURRENTBATCHEND values:
	 * no table maxima are queried and nothing is written.
	 */
	public static boolean incorrectSeqValuesChanger(boolean isCalledViaServerStartup)
	{
		if ("true".equals(System.getProperty("ignoreIncorrectSequenceValueChecker")))
		{
			OUT.log(Level.INFO, "The IncorrectSeqValuesChecker has been skipped.");
			return false;
		}
		// Comma-separated table names are matched exactly without trimming, so the value "A, B"
		// excludes "A" and " B" but not "B".
		String INVALID_TABLESEQUENCE_PROPERTY = System.getProperty("ignoreInvalidTableSequence");
		String[] INVALIDTABLESEQUENCESPLITARRAY = INVALID_TABLESEQUENCE_PROPERTY != null ? INVALID_TABLESEQUENCE_PROPERTY.split(",") : new String[0];
		ArrayList<String> EXCLUDETABLELIST = new ArrayList<>(Arrays.asList(INVALIDTABLESEQUENCESPLITARRAY));
		EXCLUDETABLELIST.add(SDSEQGENSTATE);
		EXCLUDETABLELIST.add("SystemHotFixInfo");
		EXCLUDETABLELIST.add("PendingIndexRecords");
		EXCLUDETABLELIST.add("HelpdeskAllowedRoles");
		long startTime = System.currentTimeMillis();
		OUT.log(Level.INFO, "IncorrectSeqValuesChecker has begun here. The starting time is : " + startTime);
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		HashMap<String, ArrayList<String>> incorrectSequenceRecordsMap = new HashMap<>();
		try
		{
			MDHSettings.getInstance().loadReferredMDHTables(); 
			// True when AaaService has a row whose NAME is AdventNetAssetExplorer.
			isAssetBuild = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0)).containsTable("AaaService");
			MDHThreadLocal.setAdditionalInfo("isSeqValuesCorrectionInProgress", Boolean.TRUE);
			Row tableDetailsRow = null;
			DataObject seqgenstateDO = null;
			Long helpdeskid = null;
			DataObject tableDetailsDObj = getTableDetailsDObj();
			// Each iteration switches the thread-local helpdesk, so the helpers query and write
			// that helpdesk's sequence table and rows.
			for (Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
				helpdeskid = (Long) keyObj;
				MDHThreadLocal.setHelpdeskId(helpdeskid);
				String seqGenTableName = helpdeskid.equals(DEFAULTHELPDESKID) ? "SeqGenState" : SDSEQGENSTATE;
				seqgenstateDO = fetchSeqGenStateDO();
				Iterator it = tableDetailsDObj.getRows("TableDetails");
				while (it.hasNext())
				{
					tableDetailsRow = (Row) it.next();
					String tableName = (String) tableDetailsRow.getString("TABLE_NAME");
					// Non-default helpdesks only handle MDH tables; the default helpdesk processes
					// every table not excluded.
					if (EXCLUDETABLELIST.contains(tableName) || (!MDHSettings.getInstance().isMDHTable(tableName) && seqGenTableName.equalsIgnoreCase(SDSEQGENSTATE)))
					{
						continue;
					}
					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					if (tableDef == null)
					{
						continue;
					}
					String seqName = null;
					String colName = null;
					Row seqGenRow = null;
					Long currentBatchEnd = null;
					for (ColumnDefinition cd : getPKUVHCols(tableDef))
					{
						seqName = cd.getUniqueValueGeneration().getGeneratorName();
						colName = cd.getColumnName();
						seqGenRow = seqgenstateDO.getRow(seqGenTableName, new Criteria(Column.getColumn(seqGenTableName, "SEQNAME"), seqName, 0));

						/*
						 * If the sequence table has no entry for seqName, add one with the
						 * table's max value when it is positive and in the allowed range.
						 */
						if (seqGenRow == null)
						{
							// Missing rows are only created outside startup and never for common
							// MDH tables; a table maximum of 0 (empty table or failed query)
							// creates no row.
							if (!isCalledViaServerStartup && !MDHSettings.getInstance().getCommonMDHTables().contains(tableName))
							{
								long tableMaxValue = getMaxValue(tableName, colName, tableDef);
								if (tableMaxValue > 0L)
								{
									if (isInAllowedPortalRange(tableName, tableMaxValue))
									{
										addNewSeqgenstateEntry(seqName, tableMaxValue);
									}
									else
									{
										// An out-of-range maximum gets no sequence row, only a
										// report entry.
										addToIncorrectSeqRecord(TABLEMAXPK_NOT_IN_PROPERRANGE, " { TableName : " + tableName + " , ColumnName : " + colName + " , TableMaxPkValue : " + tableMaxValue + " , HelpdeskID : " + helpdeskid + " } ", incorrectSequenceRecordsMap);
									}
								}
							}
						}
						else
						{
							currentBatchEnd = seqGenRow.getLong("CURRENTBATCHEND");
							// A stored value out of range is reported under the sequence table
							// name, and the table maximum is then not checked for this sequence.
							if (currentBatchEnd > 0L && !isInAllowedPortalRange(tableName, currentBatchEnd))
							{
								addToIncorrectSeqRecord(seqGenTableName, " { SEQNAME : " + seqName + " , CURRENTBATCHEND : " + currentBatchEnd + " , HELPDESKID : " + helpdeskid + " } ", incorrectSequenceRecordsMap);
							}
							else if (!isCalledViaServerStartup)
							{
								long tableMaxValue = getMaxValue(tableName, colName, tableDef);
								if (tableMaxValue > 0L)
								{
									if (isInAllowedPortalRange(tableName, tableMaxValue))
									{
										// Only raises the batch end: with CURRENTBATCHEND 500, a
										// table maximum of 620 sets it to 620, while a maximum of
										// 400 leaves it at 500.
										if (tableMaxValue > currentBatchEnd)
										{
											resolveIncorrectSeqValues(seqName, tableMaxValue);
										}
									}
									// Out-of-range PortalAccounts keys are not reported under an SCP license
									else if (!(MDHLicense.isSCPLicense() && "PortalAccounts".equalsIgnoreCase(tableName)))
									{
										addToIncorrectSeqRecord(TABLEMAXPK_NOT_IN_PROPERRANGE, " { TableName : " + tableName + " , ColumnName : " + colName + " , TableMaxPkValue : " + tableMaxValue + " , HelpdeskID : " + helpdeskid + " } ", incorrectSequenceRecordsMap);
									}
								}
							}
						}
					}
				}
			}
			// Any report entry, whichever key holds it, makes the result true.
			if (!incorrectSequenceRecordsMap.isEmpty())
			{
				OUT.log(Level.INFO, "\n\n\n Here's the incorrectSequence records :  \n\n" + incorrectSequenceRecordsMap + "\n\n\n");
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
            // The exception is only printed; control passes through finally to the return true
            // after it.
            e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, so the flag is cleared and the caller's helpdesk restored even
			// after an exception.
			MDHThreadLocal.removeAdditionalInfo("isSeqValuesCorrectionInProgress");
			MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
			OUT.log(Level.INFO, "IncorrectSeqValuesChecker has ended here , (Total time taken by IncorrectSeqValuesChecker is " + (System.currentTimeMillis() - startTime) + " milliseconds) ../");
		}
		// Reached only when an exception was caught, so a failed run reads as finding incorrect
		// values.
		return true;
	}
}
