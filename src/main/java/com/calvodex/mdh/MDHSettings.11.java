package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MDHSettings 
{
	private Boolean isMDHSetup = null;
	
	private Map<String, List<String>> portalTechRefTableDetails = null;
	
	private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
	
	private CustomMap<Long, String> portalTypeShortNames = null;
		
	private Long creationHelpdeskId = null;
	
	private CustomMap<Long, CustomMap <Long, Long>> defaultSequenceDetails = null;
	
	private boolean isESMSequencesLoadedForMigration = false;
	
	private Long getAvailableRange() throws Exception {

		// Maps each allocated START_SEQUENCE to its END_SEQUENCE. A duplicate start keeps only the
		// last END read.
		Map<Long, Long> alloctedSequenceDetails = new HashMap<>();
		DataObject dObject = DataAccess.get("ESMSequenceConfig", (Criteria) null);
		if (dObject.containsTable("ESMSequenceConfig")) 
		{
			Row rowObj = null;
			for (Iterator it = dObject.getRows("ESMSequenceConfig"); it.hasNext();) 
			{
				rowObj = (Row) it.next();
				alloctedSequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
			}
		}
		if (alloctedSequenceDetails.size() > 0) 
		{
			List<Long> alloctedStartSequences = new ArrayList<>();
			Long end = null;
			Long diff = null;
			for (Long start : alloctedSequenceDetails.keySet()) 
			{
				end = alloctedSequenceDetails.get(start);
				// Number of whole blocks in the range, e.g. START 1 and END 3*MAX gives (3*MAX -
				// 0)/MAX = 3. A range shorter than one block gives 0 and still counts its start
				// once through the else branch.
				diff = (end-(start-1))/MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
				if (diff == 1) {
					alloctedStartSequences.add(start);
				}
				else {
					alloctedStartSequences.add(start);
					for (Long i = 1l; i < diff; i++) {
						// Marks each later block of the range as used, e.g. start 1 with diff 3
						// adds 1, MAX+1 and 2*MAX+1.
						alloctedStartSequences.add((i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + start);
					}
				}
			}
			Collections.sort(alloctedStartSequences);
			Long startSeqValue = null;
			// Candidates are MAX+1, 2*MAX+1, … up to size*MAX+1, so the block at 1 is never
			// offered. If every candidate is taken, or the table is empty, the loop ends and the
			// exception below is thrown.
			for (int i = 1; i < (alloctedStartSequences.size()+1); i++) {
				startSeqValue = (i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + 1L;
				if (!alloctedStartSequences.contains(startSeqValue)) {
					return startSeqValue;
				}
			}
		}
		throw new Exception("This start sequence already allocated.");
	}
		
	public boolean isOutgoingMailConfigured() 
	{
		try 
		{
			if (isMDHSetup()) {
				// With MDH set up, all portals are read, and any row at all counts as configured.
				DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("OutgoingMailServer", (Criteria)null);
				return dObject.containsTable("OutgoingMailServer");
			}
			else {
				DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("OutgoingMailServer", (Criteria)null);
				if(!dObj.isEmpty()) {
					return true;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Errors are printed and reported as not configured.
		return false;
	}
	
	public DataObject getAllHelpdeskData(SelectQuery sql) throws DataAccessException {
		return DataAccess.get(sql);
	}
	
	public DataObject getAllHelpdeskData(String tablename,Criteria cri) throws DataAccessException {
		return DataAccess.get(tablename, cri);
	}
	
	public DataObject addAllHelpdeskData(DataObject doObject) throws DataAccessException {
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.add(doObject);
	}
	
	public void updateAllHelpdeskData(UpdateQuery uQuery) throws DataAccessException {
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQuery);
	}
	
	public void deleteAllHelpdeskData(Criteria cri) throws DataAccessException {
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
	}
			
	/**
	 * Removes, in place, every user who has an ACTIVE PortalTechnicians row in any portal, and
	 * returns the same list. The list must be mutable. On any error it is returned unchanged or
	 * partly trimmed.
	 */
	public List<Long> getPurePortalUsersList(List<Long> userList)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));

			Column columnObj = Column.getColumn("PortalUsers", "USERID");
			columnObj = columnObj.distinct();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("USERID");
			columnObj.setColumnAlias("USERID");
			query.addSelectColumn(columnObj);
			
			// MAX(ID) is selected only so the grouped query has a value for ID. Only USERID is
			// read below.
			columnObj = Column.getColumn("PortalUsers", "ID");
			columnObj = columnObj.maximum();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("ID");
			columnObj.setColumnAlias("ID");
			query.addSelectColumn(columnObj);
			
			List<Column> columnList = new ArrayList<>();
			columnList.add(Column.getColumn("PortalUsers", "USERID"));
			GroupByClause gbc = new GroupByClause(columnList);
			query.setGroupByClause(gbc);

			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(), 8);
			cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			query.setCriteria(cri);
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);

			if (dObject.containsTable("PortalUsers"))
			{
				List<Object> techIds = new ArrayList<>();
				Row rowObj = null;
				for(Iterator<Row> it = dObject.getRows("PortalUsers"); it.hasNext();)
				{
					rowObj = it.next();
					techIds.add(rowObj.get("USERID"));
				}
				if (techIds.size() > 0)
				{
					for (Object techId : techIds)
					{
						if (userList.contains(techId))
						{
							// techId is typed Object, so this calls remove(Object) and drops the
							// value. A primitive long here would pick remove(int) and delete by
							// index instead.
							userList.remove(techId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return userList;
	}
			
	private void reloadHelpdeskOwnersCache() throws Exception
	{
		getPortalOwnersDetails(true);
	}

	public CustomMap<Long, CustomList<Long>> getPortalOwnersDetails() throws Exception
	{
		return getPortalOwnersDetails(false);
	}

	/**
	 * Keyed by helpdesk ID, with the OWNEDBY user IDs as values. The cache entry is tied to
	 * HelpDeskOwners so it can be dropped when that table changes. The repository is cast
	 * unchecked, so another implementation fails with ClassCastException.
	 */
	private CustomMap<Long, CustomList<Long>> getPortalOwnersDetails(boolean reloadCache) throws Exception
	{
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		List<String> tables = new ArrayList<>();
		tables.add("HelpDeskOwners");
		CustomMap<Long, CustomList<Long>> portalOwnersDetails = (CustomMap<Long, CustomList<Long>>) cacheRepository.getFromCommonCache("PORTAL_OWNERS_CACHE", tables, false);
		if (portalOwnersDetails == null || reloadCache)
		{
			portalOwnersDetails = new CustomMap<>();
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskOwners"))
			{
				CustomList<Long> portalOwners = null;
				Row rowObj = null;
				Criteria cri = null;
				Long helpdeskID = null;
				for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
				{
					// Every helpdesk gets an entry, even one with no owners, whose list is then
					// empty.
					portalOwners = new CustomList<>();
					rowObj = (Row) it.next();
					helpdeskID = (Long) rowObj.get("ID");
					cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID, 0);
					for (Iterator iter = dObject.getRows("HelpDeskOwners", cri); iter.hasNext();)
					{
						rowObj = (Row) iter.next();
						portalOwners.insert((Long) rowObj.get("OWNEDBY"));
					}
					portalOwnersDetails.add(helpdeskID, portalOwners);
				}
				// Stored only when both tables came back. Otherwise an empty map is returned and
				// nothing is cached.
				cacheRepository.addToCommonCache("PORTAL_OWNERS_CACHE", portalOwnersDetails, tables);
			}
		}
		return portalOwnersDetails;
	}
		
	protected boolean isReferringPortalTechnicianTable(String tableName) throws Exception
	{
		return getPortalTechnicianRefTables().containsKey(tableName);
	}
	
	protected boolean isReferringPortalTechUserIDColumn(String tableName, String columnName) throws Exception
	{
		try 
		{
			List <String> refColumnList = getPortalTechnicianRefTables().get(tableName);
			if(refColumnList != null) 
			{
				for (String refcolumnNames : refColumnList)
				{
					// Only the part before "###", the column mapped to USERID, is compared. Any
					// error is printed and read as false.
					if (columnName.equals(refcolumnNames.split("###")[0]))
					{
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Maps each table with a foreign key to PortalTechnicians.USERID to entries of the form
	 * "childUserIdColumn###childIdColumn". One table may hold several keys. Built once per
	 * instance and never reloaded.
	 */
	protected Map<String, List<String>> getPortalTechnicianRefTables() throws Exception
	{
		if (portalTechRefTableDetails == null)
		{
			portalTechRefTableDetails = new HashMap<>();
			try 
			{
				List <ForeignKeyDefinition> fkObjList = MetaDataUtil.getReferringForeignKeyDefinitions("PortalTechnicians", "USERID");
				List<String> refColumnList = null;
				List<String> parentColumns = null;
				List<String> childColumns = null;
				String refTableName = null;
				String columnNames = null;
				for(ForeignKeyDefinition fkObj : fkObjList) 
				{
					refColumnList = new ArrayList<>();
					refTableName = fkObj.childTableName();
					parentColumns = fkObj.parentColumnNames();
					childColumns = fkObj.childColumnNames();
					// Pairs each child column with the parent column at the same position. A key
					// whose parent columns lack ID gives index -1 and fails here.
					columnNames = childColumns.get(parentColumns.indexOf("USERID")) + "###" + childColumns.get(parentColumns.indexOf("ID"));
					if(portalTechRefTableDetails.containsKey(refTableName)) 
					{
						portalTechRefTableDetails.get(refTableName).add(columnNames);
					}
					else 
					{
						refColumnList.add(columnNames);
						portalTechRefTableDetails.put(refTableName, refColumnList);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("Error occurred while getting portal technician referring table details...");
			}
		}
		return portalTechRefTableDetails;
	}
			
	private void reloadAllocatedSequenceDetails() throws Exception
	{
		getAllocatedSequenceDetails(true);
	}

	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails(boolean reloadCache) throws Exception
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<>();
		tables.add("ESMSequenceConfig");
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails = null;
		if (cacheRepository != null)
		{		
			allocatedSequenceDetails = (CustomMap<Long, CustomMap<Long,Long>>) cacheRepository.getFromCommonCache("HELPDESK_SEQUENCE_CACHE", tables, false);
			// Rebuilt from the database when absent or on reload. An empty result is not cached,
			// so the next call queries again.
			if (allocatedSequenceDetails == null || reloadCache)
			{
				allocatedSequenceDetails = getAllocatedSequenceDetails();
				if (allocatedSequenceDetails.size() > 0)
				{
					cacheRepository.addToCommonCache("HELPDESK_SEQUENCE_CACHE", allocatedSequenceDetails, tables);
				}
			}
			return allocatedSequenceDetails;
		}
		// Without the cache repository, sequences are loaded once only during migration or sequence correction
		if (isMigrationOperationInvoked() || Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("isSeqValuesCorrectionInProgress")))
		{
			if (isESMSequencesLoadedForMigration) {
				return defaultSequenceDetails;
			}
			allocatedSequenceDetails = getAllocatedSequenceDetails();
			isESMSequencesLoadedForMigration = true;
			// An empty load leaves defaultSequenceDetails as it was, which may still be null.
			if (allocatedSequenceDetails.size() > 0)
			{
				defaultSequenceDetails = allocatedSequenceDetails;
			}
			return defaultSequenceDetails;
		}
		else 
		{
			// Outside migration and correction this is whatever the migration path stored, or
			// null.
			return defaultSequenceDetails;
		}
	}

	/**
	 * Maps helpdesk ID to its START_SEQUENCE to END_SEQUENCE ranges. Helpdesks with no
	 * ESMSequenceConfig row get no entry.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails() throws Exception
	{
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails = new CustomMap<>();
		CustomMap<Long,Long> sequenceDetails = new CustomMap<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
		sql.addJoin(new Join("HelpDeskDetails", "ESMSequenceConfig", new String[] {"ID"}, new String[] {"HELPDESKID"}, 1));
		sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true));
		DataObject dObject = getAllHelpdeskData(sql);
		if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("ESMSequenceConfig"))
		{
			Row rowObj = null;
			Long helpdeskID = null;
			Long startSequence = null;
			Long endSequence = null;
			Criteria cri = null;
			for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				helpdeskID = (Long) rowObj.get("ID");
				cri = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
				sequenceDetails = new CustomMap<>();
				for (Iterator it1 = dObject.getRows("ESMSequenceConfig", cri); it1.hasNext();)
				{
					rowObj = (Row) it1.next();
					startSequence = (Long) rowObj.get("START_SEQUENCE");
					endSequence = (Long) rowObj.get("END_SEQUENCE");
					// The first range of a helpdesk creates its inner map, and later ranges are
					// added to that same map.
					if(allocatedSequenceDetails.containsKey(helpdeskID)) {
						allocatedSequenceDetails.get(helpdeskID).add(startSequence, endSequence);
					}
					else
					{
						sequenceDetails.add(startSequence, endSequence);
						allocatedSequenceDetails.add(helpdeskID,sequenceDetails);
					}
				}
			}
		}
		return allocatedSequenceDetails;
	}
		
	private void reloadHelpdeskStatusNameDetailsCache()
	{
		getHelpdeskStatusNameDetails(true);
	}
	
	public CustomMap<Long, String> getHelpdeskStatusNameDetails()
	{		
		return getHelpdeskStatusNameDetails(false);
	}
	
	/**
	 * With no SDPCacheRepositoryImpl, the query runs on every call. A helpdesk whose status row is
	 * not found is left out.
	 */
	private CustomMap<Long, String> getHelpdeskStatusNameDetails(boolean reloadCache)
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<>();
		tables.add("HelpDeskDetails");
		CustomMap<Long, String> helpdeskStatusNames = null;
		if (cacheRepository != null)
		{
			helpdeskStatusNames = (CustomMap<Long, String>) cacheRepository.getFromCommonCache("HELPDESK_STATUSNAMES_CACHE", tables, false);
		}
		if (helpdeskStatusNames == null || reloadCache)
		{
			helpdeskStatusNames = new CustomMap<>();
			try 
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), true));
				sql.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[] {"STATUSID"}, new String[] {"ID"}, 1));
				DataObject dObject = getAllHelpdeskData(sql);
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition"))
				{
					Row rowObj = null;
					Long helpdeskID = null;
					Long stausID = null;
					Criteria cri = null;
					for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
					{
						rowObj = (Row) it.next();
						helpdeskID = (Long) rowObj.get("ID");
						stausID = (Long) rowObj.get("STATUSID");
						cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), stausID, 0);
						rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
						if (rowObj != null)
						{
							helpdeskStatusNames.add(helpdeskID, (String) rowObj.get("INTERNAL_NAME"));
						}
					}
					if (cacheRepository != null)
					{
						cacheRepository.addToCommonCache("HELPDESK_STATUSNAMES_CACHE", helpdeskStatusNames, tables);
					}
				}
			}
			catch (Exception e)
			{
				// On failure the partly filled map is returned and is not cached.
				e.printStackTrace();
			}
		}
		return helpdeskStatusNames;
	}
	
	public Map<String, String> getAutoPopulateDateColumnDetails(){
		// Returns the field itself, so callers share and modify this instance's map.
		return autoPopulateDateColumnDetails;
	}
	
	private Map<Long, String> getPortalTypeShortNames()
	{
		try 
		{
			if(portalTypeShortNames==null) {
				loadPortalTypeDetails();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Loaded on first use. If loading fails, this may still be null.
		return portalTypeShortNames;
	}
		
	/**
	 * @param helpdeskID
	 * @throws Exception
	 * Description -removing non owners active sessions from helpdesk
	 */
	public void removeNonOwnersActiveSessions(Long helpdeskID) throws Exception{
		// Picks this helpdesk's UserDefaultHelpDesk rows together with the owner IDs of the
		// helpdesk. The same criteria are reused for the final delete.
		Criteria cri =  new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"), helpdeskID, 0);
		cri = cri.and(new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), getHelpdeskOwnerIds(helpdeskID).toArray(), 9));
		DataObject dataObject = getAllHelpdeskData("UserDefaultHelpDesk", cri);
		Row row = null;
		Long portalUserId = null;
		// Per user, remember-me rows, live sessions and the cached default portal are removed
		// before the rows themselves are deleted below.
		for (Iterator it = dataObject.getRows("UserDefaultHelpDesk"); it.hasNext();)
		{
			row = (Row) it.next();
			portalUserId = (Long) row.get("USERID");
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"),portalUserId,0));
			MDHUsers.getInstance().removeAllActiveSessions(portalUserId);
			removeUserDefaultPortalFromCache(portalUserId,helpdeskID);
		}
		deleteAllHelpdeskData(cri);
	}
	
	/**
	 * @param helpdeskId
	 * @throws Exception
	 * Desc - Remove all the role cache of helpdesk owners 
	 */
	public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception{
		ArrayList<Long> ownerIds = getHelpdeskOwnerIds(helpdeskId);
		for(Long userId : ownerIds) {
			MDHUsers.getInstance().removeUserRolesFromLRU(MDHUsers.getInstance().getAccountId(userId), helpdeskId);
		}
	}
	
	public void removeHelpdeskAllowedRoles(Long helpdeskID) throws Exception {			
		MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID,0));			
	}	
	
	/**
	 * Method to get portal id of the newly created helpdesk
	 * @return Long portalID
	 */
	public Long getNewlyCreatedHelpdeskId() {
		// Holds only the last ID set through addNewlyCreatedHelpdeskIdIntoCache, and null after
		// removal.
		return creationHelpdeskId;
	}
	
	/**
	 * Method to cache the newly created portal id, after helpdesk creation.
	 * @param helpdeskId
	 */
	protected void addNewlyCreatedHelpdeskIdIntoCache(Long helpdeskId) {
		creationHelpdeskId = helpdeskId;
	}
	
	/**
	 * Method to remove the newly created helpdesk id from cache.
	 */
	protected void removeNewlyCreatedHelpdeskIdFromCache() {
		this.creationHelpdeskId = null;
	}
	
}
