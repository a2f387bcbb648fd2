package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class has all the indexing functionalities
 */
public class LuceneIndexUtil {

    private final Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    /**
     * The single shared instance built by getInstance; its instance fields, basePath and
     * isAddingRecords, are therefore shared by every caller and every thread.
     */
    private static LuceneIndexUtil luceneIndex = null;
    /**
     * Operation codes written to PendingIndexRecords.OPERATIONID by the internal enqueuers and
     * read back one code at a time by getAllPKColumnValues; indexDocuments processes an update as
     * a delete followed by an add.
     */
    private static final Long OPERATION_ADD = 1L;
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;
    private static final String IDFIELD = "id";
    private static final String DATAFIELD = "data";
    private static final String LAST_MODIFIED = "modified";
    private static final String HELPDESKID = "helpdeskid";
    /**
     * Separates the two parts of composite document ids such as 7_300 in Request results; search
     * keeps the part after the first separator.
     */
    private static final String KEYSEPARATOR = "_";
    private static final String EMPTYSPACE = " ";
    /**
     * Keys of the JSON objects that updateSearchModule and addORUpdateIndexTable read when index
     * tables and columns are configured.
     */
    public static final String JOIN_WITH = "joinwith";
    public static final String PARENT_TABLE_ALIAS = "parenttablealias";
    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String VALID_COLUMN = "validcolumn";
    public static final String DISPLAY_NAME = "displayname";
    public static final String COLUMN_NAME = "columnname";
    public static final String TABLE_NAME = "tablename";
    public static final String TABLE_ALIAS = "tablealias";
    /**
     * Module id to the list of searchable field names, which are display names plus udf_fields;
     * addSearchFields fills it and getFieldsSearch and search read it.
     */
    private static final HashMap ALL_SEARCH_FIELDS = new LinkedHashMap();
    /**
     * Module id to its IndexSubModuleTable names; only modules that have such tables get an entry,
     * so a missing key sends indexDocuments down the single-pass path.
     */
    private static final HashMap ALL_SUBMODULE_TABLES = new LinkedHashMap();
    private static Analyzer analyzer = null;
    /**
     * Column data type that marks a text column when a * valid-column entry is checked in
     * isValidColumn.
     */
    private final String textDataType = "CHAR";
    private String basePath = null;
    /**
     * Set while rows are being queued into PendingIndexRecords; indexDocuments returns early while
     * it is true. It is a plain field on the singleton, so one thread's queuing also pauses
     * indexing started by another thread.
     */
    private Boolean isAddingRecords = Boolean.FALSE;
    /**
     * Tables for which isValidTableList rejects a change, so addToIndexRecord queues nothing when
     * one of them is in the changed DataObject.
     */
    private static ArrayList inValidTables = new ArrayList();
    /**
     * Module name to a map of index table name to the column names whose change triggers
     * reindexing; isValidColumnMap builds a fresh map and swaps this volatile reference, so
     * readers see either the old or the new complete map.
     */
    private static volatile HashMap<String, HashMap<String, ArrayList<String>>> validColumnMap = new LinkedHashMap();
    private static HashMap indexHelpdeskDetails = new LinkedHashMap();
    /**
     * Class loaded by name to fetch index data for the WorkOrder, SDUser and conversation base
     * tables and to check some permissions.
     */
    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";

    /**
     * Lazily builds the singleton under the class lock, in this order: index folders, valid-column
     * map, excluded tables, search fields, sub-module tables. The instance is published only after
     * every step returns, so an exception leaves luceneIndex null and the next call runs the whole
     * setup again.
     */
    public static synchronized LuceneIndexUtil getInstance() throws Exception {
        if (luceneIndex == null) {
            LuceneIndexUtil instance = new LuceneIndexUtil();
            instance.createLuceneFile();
            instance.isValidColumnMap();
            instance.invalidTableMap();
            instance.addSearchFields();
            instance.addSubModuleTableName();
            luceneIndex = instance;
        }
        return luceneIndex;
    }

    /**
     * Creates LuceneIndex/<module>_index under the load-balancer attach path for each SearchModule
     * row whose folder is missing; the name goes through removeDirectoryTraversalChars first, the
     * same step search and indexDocuments apply before they build their paths.
     */
    private void createLuceneFile() throws Exception {
        DataObject searchModules = getSearchModules();
        if (searchModules.containsTable("SearchModule")) {
            String userDir = ServiceDeskUtil.getInstance().getAttachPathForLB();
            Iterator it = searchModules.getRows("SearchModule");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String module = (String) row.get("NAME");
                module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
                File indexDirectory = new File(userDir + File.separator + "LuceneIndex" + File.separator + module + "_index");
                if (!indexDirectory.exists()) {
                    indexDirectory.mkdirs();
                }
            }
        }
    }

    /**
     *
     * @return
     * @throws Exception
     */
    public DataObject getSearchModules() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SearchModule");
        DataObject searchModules = null;
        try {
            searchModules = (DataObject) CacheUtil.getFromCache("SEARCH_MODULES");
            if (searchModules == null) {
                searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
                CacheUtil.addToCache("SEARCH_MODULES", searchModules, tableName);
            }
        } catch (Exception ex) {
            //if exception occurs directly from DB
            searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
        }
        return searchModules;
    }

    /**
     * This method is used to find if search is enabled for this module or not
     *
     * @param entity - Request,Solution etc.
     * @return moduleID {null,14}
     */
    public Long getSearchEnabledModuleID(Entity entity) {
        try {
            DataObject searchModules = getSearchModules();
            String entityName = entity.getName();
            if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
                if (!FeatureConfigurator.IS_CM_GLOBAL_SEARCH_ENABLED)
                    return null;
                if (!((SDModule) entity).isFeatureEnabled("lucene")) {
                    return null;
                }
                Field idField = entity.getIdentifierField();
                if (idField!=null){
                    entityName = idField.getTableName().toLowerCase();
                }
            }
            Iterator<Row> itr = searchModules.getRows("SearchModule");
            while (itr.hasNext()) {
                Row searchModuleRow = itr.next();
                String searchModuleName = (String) searchModuleRow.getString("NAME");
                if (searchModuleName.equalsIgnoreCase(entityName)) {
                    return (Long) searchModuleRow.getLong("MODULEID");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking if search is enabled", e);
        }
        return null;
    }

    /**
     * To check whether the tables got added or updated are is used for lucene
     * indexing or not.
     *
     * @param tableList
     * @return true if any of the tables is indexed by a search module
     * @throws Exception
     */
    private boolean isValidTableList(List tableList) throws Exception {
        for (Object invalidTable : inValidTables) {
            if (tableList.contains(invalidTable)) {
                return false;
            }
        }
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            DataObject dObj = getAllTables((Long) row.get("MODULEID"));
            Criteria cri = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8);
            if (dObj.getRow("IndexTable", cri) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add the operation while data gets added,modified or deleted into
     * solution,Request,Problem tables.
     *
     * @param addedObj
     * @throws Exception
     */
    public void addToIndexRecord(DataObject addedObj) throws Exception {
        boolean isUserFromEMSDir = false;
        // Remembered so the finally block can restore it after the per-helpdesk loop changes it.
        Long curentHelpdeskID = MDHThreadLocal.getHelpdesk();
        // Skip UserDeptHistory records that have no helpdesk id
        if (addedObj.containsTable("UserDeptHistory")) {
            Row row = addedObj.getRow("UserDeptHistory");
            Long helpdeskId = row.getLong("HELPDESKID");
            if (helpdeskId == null) {
                isUserFromEMSDir = true;
            }
        }
        // For every other change, failures below are logged and not rethrown to the caller.
        if (!isUserFromEMSDir) {
            try {
                //check if its a valid operation and for a parent table or child or none
                List<String> tableList = addedObj.getTableNames();
                // Stops when the change touches an excluded table or when no module indexes any of
                // the changed tables.
                if (!isValidTableList(tableList)) {
                    return;
                }
                List<ActionInfo> operations = addedObj.getOperations();
                // isAddOperation stays true only when no action in the DataObject carries
                // operation index 2.
                boolean isAddOperation = true;
                for (ActionInfo opObj : operations) {
                    //an update operation means this is not a fresh add
                    if (opObj.getValue().getOperationIndex() == 2) {
                        isAddOperation = false;
                        break;
                    }
                }
                //check if the added table is a parent table
                Row row = null;
                boolean isParentTableMatched = false;
                // Because of the break, only the first SearchModule whose BASETABLE is in the
                // table list is queued, and the child tables of the same insert are not examined
                // on this path.
                if (isAddOperation) {
                    DataObject dObj = getSearchModules();
                    Iterator it = dObj.getRows("SearchModule");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        if (tableList.contains(row.get("BASETABLE"))) {
                            isParentTableMatched = true;
                            updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, isAddOperation);
                            break;
                        }
                    }
                }
                // Reached for updates, and for inserts that hold no base table, such as a new
                // child row of an indexed record.
                if (!isParentTableMatched) {
                    // Collects the ids of the modules whose IndexTable rows name at least one
                    // changed table.
                    ArrayList matchedModules = new ArrayList();
                    Iterator it = getSearchModules().getRows("SearchModule");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        DataObject allTables = getAllTables((Long) row.get("MODULEID"));
                        Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), 8);
                        if (allTables.getRow("IndexTable", indexTableNameCrit) != null) {
                            matchedModules.add((Long) row.get("MODULEID"));
                        }
                    }
                    if(matchedModules.size()>0){
                        Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                        for(Long helpdeskId : helpdeskIDs){
                            // Sets each helpdesk id in MDHThreadLocal before the lookups of that
                            // pass; the id the caller had is put back in the outer finally block.
                            MDHThreadLocal.setHelpdeskId(helpdeskId);
                            SelectQuery sql = null;
                            Criteria searchModuleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), getLongArray(matchedModules.toArray()), 8);
                            Iterator it1 = getSearchModules().getRows("SearchModule",searchModuleCrit);
                            while (it1.hasNext()) {
                                row = (Row) it1.next();
                                String moduleName = (String) row.get("NAME");                            
                                try{
                                DataObject joinedTables = getAllTables((Long)row.get("MODULEID"));
                                Criteria tmpCriteria = null;
                                String tmpPKColumnName = null;
                                // Each changed table is handled on its own; tmpCriteria is reset
                                // per table, so the criteria holds only that table's primary key
                                // value.
                                for(String joinTable:tableList){
                                    tmpCriteria = null;
                                    Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), joinTable, 0);
                                    Criteria indexTableModuleCrit = new Criteria(Column.getColumn("IndexTable", "MODULEID"), row.get("MODULEID"), 0);
                                    // row1 is the IndexTable row for this table name and row2 any
                                    // IndexTable row of the module; together with isValid1 they
                                    // require that this module indexes the table and that one of
                                    // its valid columns changed.
                                    Row row1 = joinedTables.getRow("IndexTable", indexTableNameCrit);
                                    Row row2 = joinedTables.getRow("IndexTable", indexTableModuleCrit);
                                    boolean isValid1 = isValidColumn(moduleName, joinTable, addedObj);
                                    if (row1 != null && row2 != null && isValid1) {
                                        // A changed base table row is queued directly; inside
                                        // updatePendingIndexReocrd its own Row operation index,
                                        // not this flag, decides ADD or UPDATE.
                                        if (joinTable.equalsIgnoreCase((String) row.get("BASETABLE"))) {
                                            updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, false);
                                            continue;
                                        }
                                        Row tmpRow = addedObj.getRow(joinTable);
                                        if(tmpRow != null) {
                                            // Only the first primary key column of the changed row
                                            // is used to locate it in the join query.
                                            tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                            if(tmpCriteria == null){
                                                tmpCriteria = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                            } else {
                                                tmpCriteria = tmpCriteria.and(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
                                            }
                                            if(tmpCriteria != null) {
                                                // A table can be configured under more than one
                                                // parent, so one update query runs per PARENTTABLEID
                                                // recorded for it.
                                                Set<Long> parentTableIDSet = (Set<Long>) getParentTableIdList(joinTable, (Long)row.get("MODULEID"));
                                                for(Long parentTableID: parentTableIDSet){
                                                    sql = getUpdateQuery((Long)row.get("MODULEID"), (String) row.get("BASETABLE"), joinTable, parentTableID);
                                                    sql.setCriteria(tmpCriteria);
                                                    // The result holds the joined base table rows, and
                                                    // updatePendingIndexReocrd reads their primary keys
                                                    // from the base table rows of tmpDObj.
                                                    DataObject tmpDObj = DataAccessUtil.getInstance().get(sql);
                                                    if (tmpDObj != null) {
                                                        updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), tmpDObj, false);
                                                    }
                                                }                                    
                                            }
                                        }
                                    }
                                }
                                }catch(Exception e){
                                    // A failure in one module is logged and the loop continues
                                    // with the next module and helpdesk.
                                    logger.log(Level.SEVERE,"Exception while processing module {0} for indexing {1}",new Object[]{moduleName,e});
                                }
                            }    
                        }
                    }
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception while adding to index record {0}", exp);
            } finally {
                MDHThreadLocal.setHelpdeskId(curentHelpdeskID);
            }
        }
    }

    /**
     * Queues one PendingIndexRecords row per baseTable row in addedObj, keyed by module and the
     * base table's first primary key column; rows whose operation index equals OPERATION_ADD get
     * ADD and all others UPDATE. isAddingRecords is raised for the duration so indexDocuments
     * skips a run that starts meanwhile, and it is cleared after the try, so a failed add still
     * clears it.
     */
    private void updatePendingIndexReocrd(Long moduleId, String baseTable, DataObject addedObj, boolean isAddOperation) {
        try {
            isAddingRecords = Boolean.TRUE;
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Row prow = new Row("PendingIndexRecords");
                Long pkColumnValue = (Long) row.getLong(pkColumnName);
                Long operation = row.getOperationIndex() == OPERATION_ADD ? OPERATION_ADD : OPERATION_UPDATE;
                prow.set("MODULEID", moduleId);
                prow.set("PKCOLUMNVALUE", pkColumnValue);
                prow.set("OPERATIONID", operation);
                dObj.addRow(prow);
            }
            // One add call covers every row of the batch; any exception from it is logged at FINE,
            // where the message names a duplicate key, and is not rethrown.
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception ex) {
            logger.log(Level.FINE, "Failed to add record due to duplicate key", ex);
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Add a operation == 3 in PendingIndexRecords table while data gets deleted
     * from solution,Request,Problem tables.
     *
     * @param removedRow
     * @throws Exception
     */
    public void deleteFromIndexRecord(Row removedRow) throws Exception {
        String baseTable = removedRow.getOriginalTableName();
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        if (row != null) {
            Long moduleId = (Long) row.get("MODULEID");
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            handleIndexRecord(moduleId, (Long) removedRow.get(pkColumnName), OPERATION_DELETE);
        } else if ("ColumnAliases".equals(baseTable)) {
            //update the index of the records when a UDF is deleted
            String udfTable = (String) removedRow.getString("TABLENAME");
            String udfColumn = (String) removedRow.getString("COLUMNNAME");
            Long categoryId = (Long) removedRow.getLong("CATEGORY_ID");
            boolean isUdfField = (boolean) removedRow.getBoolean("IS_UDF");
            // getAllIndexTables maps INDEXTABLEID to table name across all modules, so
            // containsValue asks whether any module indexes the UDF table.
            if (isUdfField && getAllIndexTables().containsValue(udfTable)) {
                DataObject dObj = DataAccessUtil.getInstance().get("EntityCategories",
                        new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, 0));
                // The category's BASE_TABLE identifies the module; getSearchModuleID accepts it
                // because it matches on NAME or BASETABLE.
                String moduleBaseTable = (String) dObj.getFirstValue("EntityCategories", "BASE_TABLE");
                Long moduleId = getSearchModuleID(moduleBaseTable);
                if (moduleId != null) {
                    String moduleName = getModuleNameById(moduleId);
                    //update the index of the particular module if the UDF was index config. enabled for that module
                    ArrayList<String> validColumnList = validColumnMap.get(moduleName).get(udfTable);
                    if (validColumnList != null && validColumnList.contains(udfColumn)) {
                        TableDefinition UDFTableObj = MetaDataUtil.getTableDefinitionByName(udfTable);
                        String pkColumnName = (String) UDFTableObj.getPrimaryKey().getColumnList().get(0);
                        SelectQuery sql = new SelectQueryImpl(Table.getTable(udfTable));
                        sql.addSelectColumn(Column.getColumn(udfTable, pkColumnName));
                        sql.addSelectColumn(Column.getColumn(udfTable, udfColumn));
                        Criteria criteria = new Criteria(Column.getColumn(udfTable, udfColumn), null, 1);
                        sql.setCriteria(criteria);
                        //add the IDs in the PendingIndexRecords table
                        DataObject idsToIndex = DataAccessUtil.getInstance().get(sql);
                        if (idsToIndex != null && idsToIndex.containsTable(udfTable)) {
                            Iterator iter = idsToIndex.getRows(udfTable);
                            while (iter.hasNext()) {
                                Row rowObj = (Row) iter.next();
                                // Each selected row becomes its own insert through
                                // handleIndexRecord, so one failing row does not stop the others.
                                handleIndexRecord(moduleId, rowObj.getLong(pkColumnName), OPERATION_UPDATE);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Add a operation in PendingIndexRecords table for the given record.
     *
     * @param moduleId
     * @param pkColumnValue
     * @param operation
     */
    public void handleIndexRecord(Long moduleId, Long pkColumnValue, Long operation) throws Exception {
        isAddingRecords = Boolean.TRUE;

        try {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("PendingIndexRecords");
            row.set("MODULEID", moduleId);
            row.set("PKCOLUMNVALUE", pkColumnValue);
            row.set("OPERATIONID", operation);
            dObj.addRow(row);
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception exp) {
            logger.log(Level.INFO, "Failed to delete record due to duplicate key", exp.getMessage());
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * To get the search module id for provided module.
     *
     * @param moduleName
     * @return moduleId
     * @throws Exception
     */
    public Long getSearchModuleID(String moduleName) throws Exception {
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Criteria cri1 = new Criteria(Column.getColumn("SearchModule", "BASETABLE"), moduleName, 0, false);
        cri = cri.or(cri1);
        Row row = getSearchModules().getRow("SearchModule", cri);
        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * To get the base table name for provided module.
     *
     * @param moduleName
     * @return
     * @throws Exception
     */
    public String getBaseTableName(String moduleName) throws Exception {
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        if (row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        logger.log(Level.INFO, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * To search it within the lucene index and return the result based on
     * provided module and content.
     *
     * @param moduleId
     * @param searchData
     * @return the search results
     * @throws Exception
     */
    public ArrayList<Long> search(Long moduleId, String searchData) throws Exception {
        return search(moduleId, searchData, null, null);
    }

    /**
     *
     * @param moduleId
     * @param searchData
     * @param assoc_solutionIDs // solution ids to exclude from the results
     * @param additionalCriteria
     * @return search results
     * @throws Exception
     */
    public ArrayList<Long> search(Long moduleId, String searchData, ArrayList<String> assoc_solutionIDs, JSONObject additionalCriteria) throws Exception {

        ArrayList<String> result = new ArrayList<>();
        String isDescendingOrderVal = getLuceneSettingValue("IsDescendingOrder");
        boolean isDescendingOrder = "true".equalsIgnoreCase(isDescendingOrderVal);
        if (searchData != null) {
            searchData = searchData.trim();
            searchData = searchData.toLowerCase();
            // Resultrowsize is the maximum number of hits read; a missing setting makes
            // Integer.parseInt throw NumberFormatException.
            int indexQuerySize = Integer.parseInt(getLuceneSettingValue("Resultrowsize"));
            String isExactSearch = getLuceneSettingValue("IsExactSearch");
            int idflag = 0;
            // getFieldsSearch returns helpdeskid plus the explicit prefixes when every prefix is a
            // known field, and all of the module's fields otherwise.
            ArrayList searchIn = getFieldsSearch(searchData, moduleId);
            // idflag forces exact AND matching when SOLUTIONID is the only field to search.
            if (searchIn.contains("SOLUTIONID")) {
                if (searchIn.size() == 1) {
                    idflag = 1;
                }
            }
            String searchFields[] = new String[searchIn.size()];
            searchFields = (String[]) searchIn.toArray(searchFields);
            // WhitespaceAnalyzer is also the analyzer getIndexWriter uses; it does not lower-case,
            // so the indexed text and this query text are both lower-cased by hand.
            QueryParser parser = new MultiFieldQueryParser(searchFields, new WhitespaceAnalyzer());
            // Needed because the non-exact path turns the text into *text*, which starts with a
            // wildcard.
            parser.setAllowLeadingWildcard(true);
            // A colon counts as a field prefix only after the first character, the same rule
            // getFieldsSearch applies.
            if (searchData.indexOf(':') != -1 && searchData.indexOf(':') != 0) {
                ArrayList<String> allFields = new ArrayList<>((ArrayList) ALL_SEARCH_FIELDS.get(moduleId));
                if (moduleId.equals(getSearchModuleID("Request"))) {
                    allFields.addAll((ArrayList) ALL_SEARCH_FIELDS.get(getModuleId("Conversation")));
                } else if (moduleId.equals(getSearchModuleID("ArcRequest"))) {
                    allFields.addAll((ArrayList) ALL_SEARCH_FIELDS.get(getModuleId("ArcConversation")));
                }
                // Strips leading known field prefixes and stops at the first part that is not a
                // field name. For subject:printer with subject a known field, the parts are
                // subject and printer; subject: is removed, printer is not a field, so searchData
                // becomes printer.
                String[] searchPhrase = searchData.split(":");
                if (searchPhrase.length > 1) {
                    for (String field : searchPhrase) {
                        if (allFields.contains(field)) {
                            searchData = searchData.replaceFirst(field + ":", "");
                        } else {
                            break;
                        }
                    }
                }
            }
            // Exact path: the surrounding quotes are removed, stop words dropped and the rest
            // escaped; with the AND default every remaining word must occur. For "the printer" the
            // query text becomes printer.
            if ((searchData.startsWith("\"") && searchData.endsWith("\"")) || idflag != 0 || "true".equals(isExactSearch)) {
                parser.setDefaultOperator(QueryParser.Operator.AND);
                searchData = searchData.replaceFirst("^\"", "");
                searchData = searchData.replaceFirst("\"$", "");
                searchData = removeStopWords(searchData);
                // Text made only of stop words leaves nothing to search, so an empty list is
                // returned instead of parsing an empty query.
                if (searchData.isEmpty()) {
                    return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
                }
                searchData = QueryParser.escape(searchData);
            } else {
                // Non-exact path: escaping comes before the wildcards are added so they stay
                // special. For printer down the text becomes *printer down*, which the parser
                // reads as *printer and down*.
                searchData = QueryParser.escape(searchData);
                searchData = removeStopWords(searchData);
                if (searchData.isEmpty()) {
                    return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
                }
                searchData = "*" + searchData + "*";
            }
            Criteria moduleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
            Row searchModuleObj = getSearchModules().getRow("SearchModule", moduleCrit);
            // moduleId must have a SearchModule row; otherwise searchModuleObj is null and this
            // line throws.
            String moduleName = (String) searchModuleObj.get("NAME");
            moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
            String fileDir = ServiceDeskUtil.getInstance().getAttachPathForLB();
            File indexDirectory = new File(fileDir + File.separator + "LuceneIndex" + File.separator + moduleName + "_index");
            FSDirectory dir = FSDirectory.open(Paths.get(indexDirectory.toString()));
            if (dir != null) {
                try {
                    Query dataQuery = parser.parse(searchData);
                    //To skip the portal check for portal-id check in the search results  
                    String acrossPortalSearchEnabled = (String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal");
                    BooleanQuery.Builder booleanQuery;
                    booleanQuery = new BooleanQuery.Builder();
                    ArrayList allFields = (ArrayList) ALL_SEARCH_FIELDS.get(moduleId);
                    // Portal clauses are added only when the module's fields include helpdeskid;
                    // Request and Solution stay limited to the current helpdesk even when
                    // cross-portal search is set.
                    if (allFields.contains(HELPDESKID)) {
                        if (acrossPortalSearchEnabled == null || moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("Solution"))) {
                            booleanQuery.add(dataQuery, BooleanClause.Occur.MUST).add(parser.parse(HELPDESKID + ":" + MDHThreadLocal.getHelpdesk()), BooleanClause.Occur.MUST);
                        } else {
                            // The returned list holds the portals where the user may view this
                            // module, or only 0 when there are none.
                            ArrayList<Long> portalIds = getPortalIdsForLuceneSearch(moduleId);
                            // With one permitted portal the query requires that helpdeskid; with
                            // several, a MUST_NOT clause is added for each helpdesk not in the
                            // list.
                            if (portalIds.size() == 1) {
                                booleanQuery.add(dataQuery, BooleanClause.Occur.MUST).add(parser.parse(HELPDESKID + ":" + String.valueOf(portalIds.get(0))), BooleanClause.Occur.MUST);
                            } else {
                                for (Object portalId : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
                                    booleanQuery.add(dataQuery, BooleanClause.Occur.MUST);
                                    if (!portalIds.contains(portalId)) {
                                        booleanQuery.add(parser.parse(HELPDESKID + ":" + portalId), BooleanClause.Occur.MUST_NOT);
                                    }
                                }
                            }
                        }
                    } else {
                        booleanQuery.add(dataQuery, BooleanClause.Occur.MUST);
                    }
                    
                    // Each given solution id adds a MUST_NOT clause so those solutions drop out of
                    // the hits.
                    if (assoc_solutionIDs != null && !assoc_solutionIDs.isEmpty()) {
                        for (String solutionID : assoc_solutionIDs) {
                            booleanQuery.add(parser.parse("SOLUTIONID:" + solutionID), BooleanClause.Occur.MUST_NOT);
                        }
                    }
                    // additionalCriteria keys are field names. A String[] value adds one optional
                    // SHOULD clause per space-separated word; any other value adds one required
                    // field:value clause, so {"status":"open"} adds status:open.
                    if (additionalCriteria != null) {
                        Iterator<String> keys = additionalCriteria.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (additionalCriteria.get(key) instanceof String[]) {
                                for (String value : (String[]) additionalCriteria.get(key)) {
                                    String[] valueArray = value.split(EMPTYSPACE);
                                    for (String searchWord : valueArray) {
                                        booleanQuery.add(parser.parse(key + ":" + searchWord), BooleanClause.Occur.SHOULD);
                                    }

                                }
                            } else {
                                booleanQuery.add(parser.parse(key + ":" + String.valueOf(additionalCriteria.get(key))), BooleanClause.Occur.MUST);
                            }
                        }
                    }
                    BooleanQuery query = booleanQuery.build();
                    // One reader per subfolder of the module's index folder; Request and
                    // ArcRequest also read the folders of their conversation module.
                    ArrayList list = getIndexReadersList(moduleName);
                    if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
                        if (moduleId.equals(getSearchModuleID("Request"))) {
                            list.addAll(getIndexReadersList("Conversation"));                        
                        } else {
                            list.addAll(getIndexReadersList("ArcConversation"));
                        }                        
                    }
                    int searcherLen = list.size();
                    IndexReader searchers[] = new IndexReader[searcherLen];
                    for (int i = 0; i < searcherLen; i++) {
                        searchers[i] = (IndexReader) list.get(i);
                    }
                    // The MultiReader presents all folders as one index, so a single sorted top-N
                    // search covers every year and part folder.
                    MultiReader multiReader = new MultiReader(searchers);
                    IndexSearcher searcher = new IndexSearcher(multiReader);
                    // The sort reads the sort_id NumericDocValuesField written by
                    // addDocumentsToIndex, descending when the IsDescendingOrder setting is true.
                    Sort sortBy = new Sort(new SortField("sort_id", SortField.Type.LONG, isDescendingOrder));
                    ScoreDoc[] hits = searcher.search(query,indexQuerySize, sortBy).scoreDocs;
                    int hitLen = hits.length;
                    for (int i = 0; i < hitLen; i++) {
                        Document hitDoc = searcher.doc(hits[i].doc);
                        String id = hitDoc.get("id");
                        // Stored ids equal to the text null and ids already collected are skipped,
                        // keeping the order of first appearance.
                        if (!"null".equals(id) && !result.contains(id)) {
                            result.add(id);
                        }
                    }
                    if (multiReader != null) {
                        // Closing the MultiReader also closes the per-folder readers it was built
                        // from.
                        multiReader.close();
                    }
                } catch (IOException | ParseException e) {
                    logger.log(Level.INFO, "Exception while searching data  {0}", e);
                } finally {
                    dir.close();
                }
            }
        }
        // Request and ArcRequest hits may carry composite ids whose part after the first
        // underscore is the request id; hits 7_300, 7_301 and 300 become 300 and 301.
        if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
            ArrayList<String> woIdList = new ArrayList<>();
            int resultLen = result.size();
            for (int i = 0; i < resultLen; i++) {
                String id = result.get(i);
                // indexOf greater than 0 ignores a separator at the very start of the id.
                if (id.indexOf(KEYSEPARATOR) > 0) {
                    id = id.split(KEYSEPARATOR)[1];
                }
                if (!woIdList.contains(id)) {
                    woIdList.add(id);
                }
            }
            // The reduced list is put into the requested order: reversed when descending is wanted
            // but the list is not non-increasing, sorted numerically ascending when ascending is
            // wanted and the list is non-increasing. With 300, 301 and descending wanted, the
            // result is 301, 300.
            if(isDescendingOrder){
                boolean isListInDescendingOrder = isListDescending(woIdList);
                if(!isListInDescendingOrder){
                    Collections.reverse(woIdList);
                }
            } else {
                if(isListDescending(woIdList)){
                    woIdList.sort((a,b) -> Long.compare(Long.parseLong(a),Long.parseLong(b)));
                }
            }
            result = woIdList;
        }
        // Every collected id must parse as a long; a non-numeric id makes this throw
        // NumberFormatException.
        return (ArrayList<Long>) result.stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * Drops words found in Lucene's default English stop set, splitting on single spaces and
     * rejoining with one space; the printer is down becomes printer down, and text of only stop
     * words becomes an empty string. The set holds lower-case words, and search lower-cases before
     * calling this.
     */
    private String removeStopWords(String searchText) {
        // To remove stop words
        CharArraySet stopSet = EnglishAnalyzer.getDefaultStopSet();
        String[] searchWords = searchText.split(" ");
        StringBuilder text = new StringBuilder();
        for (String searchWord : searchWords) {
            if (!stopSet.contains(searchWord)) {
                text.append(searchWord).append(" ");
            }
        }
        return text.toString().trim();
    }

    /**
     * Opens a DirectoryReader for each subdirectory of <root>/<module>_index, that is the year and
     * year_#n part folders written by addDocumentsToIndex. A missing module folder gives an empty
     * list; an open failure is logged and the readers opened up to then are returned. The caller
     * owns the readers and closes them through the MultiReader.
     */
    private ArrayList getIndexReadersList(String moduleName) {
        ArrayList list = new ArrayList();
        try {
            String indexPath = getIndexRootPath() + moduleName + "_index";
            File file = new File(indexPath);
            File[] yearFiles = new File[0];
            if (file.exists()) {
                yearFiles = file.listFiles();
            }
            int count = yearFiles.length;
            for (int i = 0; i < count; i++) {
                File childDirName = yearFiles[i];
                if (childDirName.isDirectory()) {
                    logger.log(Level.INFO, "Request Year:::: {0}", childDirName);
                    String index_file = indexPath + File.separator + childDirName.getName();
                    Directory yearDir = FSDirectory.open(Paths.get(index_file));
                    list.add(DirectoryReader.open(yearDir));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting readers for search {0}", e);
        }
        return list;
    }

    /**
     * Indexing data
     *
     * @param moduleId
     * @param baseTable
     * @throws Exception
     */
    public void indexDocuments(Long moduleId, String baseTable) throws Exception {
        indexDocuments(moduleId, baseTable, false);
    }

    /**
     * Indexing the data based on the provided module and base table of the
     * module.
     *
     * @param moduleId
     * @param baseTable
     * @param reindex
     * @throws Exception
     */
    public void indexDocuments(Long moduleId, String baseTable, boolean reindex) throws Exception {
        JSONObject inputInfo = new JSONObject();
        inputInfo.put("module_id", moduleId);
        inputInfo.put("base_table", baseTable);
        if (isAddingRecords) {
            logger.log(Level.INFO, "INDEXING DOCUMENTS IS DELAYED.");
            return;
        }
        ArrayList<String> subModule = (ArrayList) ALL_SUBMODULE_TABLES.get(moduleId);
        if (subModule == null || subModule.isEmpty()) {
            Set<Long> pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD);
            Set<Long> pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE);
            Set<Long> pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE);
            indexDocuments(inputInfo, reindex, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete);
        } else {
            try {
                Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                for (Long helpDeskId : helpdeskIDs) {
                    Set<Long> pkValuesForAdd = getAllPortalSpecificPKColumnValues(moduleId, OPERATION_ADD, helpDeskId);
                    Set<Long> pkValuesForUpdate = getAllPortalSpecificPKColumnValues(moduleId, OPERATION_UPDATE, helpDeskId);
                    Set<Long> pkValuesForDelete = getAllPortalSpecificPKColumnValues(moduleId, OPERATION_DELETE, helpDeskId);
                    inputInfo.put("helpdesk_id", helpDeskId);
                    indexDocuments(inputInfo, reindex, pkValuesForAdd, pkValuesForUpdate, pkValuesForDelete);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting helpdesk specific data to index {0}", e);
            }
        }
    }

    /**
     * Indexing the data based on the provided module and base table of the
     * module.
     *
     * @param inputInfo
     * @param reIndex
     * @param pkValuesForAdd
     * @param pkValuesForUpdate
     * @param pkValuesForDelete
     * @throws Exception
     */
    public void indexDocuments(JSONObject inputInfo, boolean reIndex, Set<Long> pkValuesForAdd, Set<Long> pkValuesForUpdate, Set<Long> pkValuesForDelete) throws Exception {
        String baseTable = inputInfo.getString("base_table");
        Long moduleId = inputInfo.getLong("module_id");
        boolean isWO = "WorkOrder".equals(baseTable);
        Date date = new Date();
        logger.log(Level.INFO, "START time is :::::::::{0}", date.toString());
        ArrayList<Long> newPkValuesToAdd = new ArrayList<>();
        int addKeyLen = pkValuesForAdd.size();
        int updateKeyLen = pkValuesForUpdate.size();
        int delKeyLen = pkValuesForDelete.size();
        logger.log(Level.FINE, "pkValuesForAdd is calling ::::::::::  {0}", addKeyLen);
        logger.log(Level.FINE, "pkValuesForUpdate is calling ::::::::::  {0}", updateKeyLen);
        logger.log(Level.FINE, "pkValuesForDelete is calling ::::::::::  {0}", delKeyLen);
        // With no adds, search switched off and no reindex, Ismigrationcompleted is set to true if
        // it is still false, so later runs treat the migration as done.
        if (addKeyLen == 0 && !isLuceneSearchEnabled() && !reIndex) {
            logger.log(Level.INFO, "updateMigrationCompletedInfo is calling ::::::::::");
            if (getLuceneSettingValue("Ismigrationcompleted").equalsIgnoreCase("false")) {
                updateLuceneSettings("Ismigrationcompleted", "true");
            }
        }
        // Returns before basePath is set when there is nothing to do.
        if (addKeyLen == 0 && updateKeyLen == 0 && delKeyLen == 0) {
            logger.log(Level.INFO, "No Data Available");
            return;
        }
        // Adds {5}, updates {5, 8} and no deletes become adds {8, 5} and deletes {8, 5}; the
        // descending TreeSets keep one copy of each key.
        for (Long id : pkValuesForUpdate) {
            pkValuesForDelete.add(id);
            pkValuesForAdd.add(id);
        }
        Criteria searchModuleIdCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row searchModuleObj = getSearchModules().getRow("SearchModule", searchModuleIdCrit);
        // Read again because the update keys may have grown both sets.
        addKeyLen = pkValuesForAdd.size();
        delKeyLen = pkValuesForDelete.size();
        String moduleName = (String) searchModuleObj.get("NAME");
        moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
        // basePath is an instance field that addDocumentsToIndex and addDocumentsForAssetData read
        // later, so it must be assigned before either runs. Load-balanced setups use the shared
        // attach path. Reindex and other runs alike use the parent of the working directory.
        if (AELoadbalancerUtil.getInstance().isEnabled()) {
            basePath = ServiceDeskUtil.getInstance().getAttachPathForLB() + File.separator + "LuceneIndex" + File.separator;
        } else if (reIndex) {
            basePath = ".." + File.separator + "LuceneIndex" + File.separator;
        } else {
            basePath = ".." + File.separator + "LuceneIndex" + File.separator;
        }
        String indexPath = basePath + moduleName + "_index";
        if (delKeyLen > 0) {
            // Collects up to DeleteQuerySize keys per batch, and the last key flushes a partial
            // batch; with size 2 and keys 9, 7, 5 the batches are {9, 7} and {5}.
            Set<Long> pkValuesDeleteSubList = new TreeSet(Collections.reverseOrder());
            int deleteQuerySize = Integer.parseInt(getLuceneSettingValue("DeleteQuerySize"));
            int i = 0;
            for (Long id : pkValuesForDelete) {
                pkValuesDeleteSubList.add(id);
                if (pkValuesDeleteSubList.size() == deleteQuerySize || i == pkValuesForDelete.size() - 1) {
                    File file = new File(indexPath);
                    // A missing index folder makes listFiles return null, counted as zero
                    // subfolders, so only the queue rows are removed.
                    File years[] = file.listFiles();
                    int count = years == null ? 0 : years.length;
                    for (int j = 0; j < count; j++) {
                        File childDirName = years[j];
                        if (childDirName.isDirectory()) {
                            String yearIndexPath = indexPath + File.separator + childDirName.getName();
                            deleteDocumentsFromIndex(baseTable, moduleId, yearIndexPath, pkValuesDeleteSubList);
                        }
                    }
                    // Only rows with OPERATION_DELETE are removed here; the ADD and UPDATE rows of
                    // the same keys stay until addDocumentsToIndex deletes every row of those keys
                    // after writing them.
                    Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                    cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesDeleteSubList.toArray(), 8);
                    cri = cri.and(Column.getColumn("PendingIndexRecords", "OPERATIONID"), OPERATION_DELETE, 0);
                    SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                    pkValuesDeleteSubList.clear();
                }
                i++;
            }
        }
        if (addKeyLen > 0) {
            // These two modules get only the module name passed to AssetDataIndexUtil.indexData;
            // the add keys collected here are not passed on.
            if ("asset_asset".equals(moduleName) || "cmdb".equals(moduleName)) {
                AssetDataIndexUtil.getInstance().indexData(moduleName);
            } else {
                addDocumentsToIndex(inputInfo, moduleName, pkValuesForAdd);
            }
        }
    }

    /**
     * Opens a writer with WhitespaceAnalyzer, a LogDocMergePolicy that waits for 100 documents per
     * merge level, a 32 MB RAM buffer before flushing, and CREATE_OR_APPEND so an existing index
     * is extended and an empty folder gets a new one. The caller must close it; Lucene's write
     * lock lets only one writer hold a folder at a time.
     */
    private IndexWriter getIndexWriter(FSDirectory fsd) throws Exception {
        IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer());
        LogDocMergePolicy policy = new LogDocMergePolicy();
        policy.setMinMergeDocs(100);
        iwc.setMergePolicy(policy);
        iwc.setRAMBufferSizeMB(32.0);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return (new IndexWriter(fsd, iwc));
    }

    /**
     * Fills a Lucene document from the current DataSet row: idValue as a stored text id field,
     * each column as a stored text field with lower-cased name and value, and columns whose names
     * contain udf gathered into a space-separated udf_fields value. The Long parse runs before
     * anything is added, so a non-numeric idValue throws with the document untouched.
     */
    private void indexDocumentsForSolutions(String idValue, DataSet ds, Document document) throws Exception {
        logger.log(Level.FINE, "Indexing solutions...");
        try {
            int colCnt = ds.getColumnCount();
            int j = 1;
            Long id = new Long(idValue);
            document.add(new org.apache.lucene.document.Field("id", idValue, TextField.TYPE_STORED));
            String additionalFieldData = "";
            while (j <= colCnt) {
                String colName = ds.getColumnName(j);
                String colVal = ds.getString(j++);
                if (colName.contains("udf")) {
                    additionalFieldData += " " + colVal.toLowerCase();
                } else {
                    document.add(new org.apache.lucene.document.Field(colName.toLowerCase(), colVal.toLowerCase(), TextField.TYPE_STORED));
                }
                if (!"".equals(additionalFieldData)) {
                    document.add(new org.apache.lucene.document.Field("udf_fields", additionalFieldData, TextField.TYPE_STORED));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while indexing Solutions..{0}", e);
            throw e;
        }
    }

    /**
     *
     * @param moduleId
     * @param baseTable
     * @param pkColumnValues
     * @return
     * @throws Exception
     */
    public SelectQuery getSelectQuery(Long moduleId, String baseTable, ArrayList pkColumnValues) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        Column col = Column.getColumn(baseTable, pkColumnName);
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);
        DataObject dObj = getAllTables(moduleId);
        sql.addSelectColumn(Column.getColumn(baseTable, pkColumnName, pkColumnName));
        HashMap selectColumnList = getIndexColumnName(getIndexTableID(dObj, baseTable));
        String selectColumn = null;
        Iterator<String> keyIterator = selectColumnList.keySet().iterator();
        while (keyIterator.hasNext()) {
            selectColumn = keyIterator.next();
            if (selectColumn != null && !selectColumn.equalsIgnoreCase("*") && !selectColumn.equalsIgnoreCase(pkColumnName)) {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn, (String) selectColumnList.get(selectColumn)));
            }
        }
        addJoins(sql, baseTable, moduleId);
        if (pkColumnValues != null) {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), 8);
            sql.setCriteria(cri);
        }
        logger.log(Level.FINE, "Select Query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Builds a query for the base table's key and HELPDESKID plus all columns of each listed
     * sub-module table, joined through each foreign key MetaDataUtil reports between the base
     * table and that table, and restricted to pkColumnValues. An unknown moduleID leaves the base
     * table name empty.
     */
    private SelectQuery getSubSelectQuery(Long moduleID, ArrayList subTables, ArrayList pkColumnValues) throws Exception {
        String baseTableName = "";
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleID, 0);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        if (row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
        TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTableName);

        List<ColumnDefinition> columnList = baseTableObj.getColumnList();
        String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(baseTableName, pkColumnName));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        for (int k = 0; k < subTables.size(); k++) {
            String subTable = (String) subTables.get(k);
            sql.addSelectColumn(Column.getColumn(subTable, "*"));
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(baseTableName, subTable);
            String parentColumnId[] = null;
            String childColumnId[] = null;
            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                    childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    Join join = new Join(baseTableName, subTable, parentColumnId, childColumnId, 1);
                    sql.addJoin(join);
                }
            }
        }
        Criteria cri = new Criteria(Column.getColumn(baseTableName, pkColumnName), pkColumnValues.toArray(), 8);
        sql.setCriteria(cri);
        logger.log(Level.FINE, "sub module query is calling {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * Adds a join and its select columns for every IndexTable row of the module that has a parent,
     * using the foreign keys between parent and child. Rows without JOINWITH get a plain join,
     * each configured column aliased to its display name and * expanded to every child column.
     * Rows with JOINWITH join only on foreign keys that include that column, use the parent alias
     * or name and the child alias, and are skipped without a child alias. A failure on one foreign
     * key is logged at FINE and the rest continue.
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception {
        DataObject dObj = null;
        dObj = getAllTables(moduleId);
        Row row = null;
        Join join = null;
        String childTable = null;
        String parentTable = null;
        String parentColumnId[] = null;
        String childColumnId[] = null;
        Long parentTableId = null;
        Iterator it = dObj.getRows("IndexTable");
        while (it.hasNext()) {
            row = (Row) it.next();
            parentTableId = (Long) row.get("PARENTTABLEID");
            if (parentTableId == null) {
                continue;
            }
            childTable = (String) row.get("NAME");
            parentTable = getParentTable(dObj, parentTableId);
            String joinWith = (String) row.get("JOINWITH");
            String childTableAlias = (String) row.get("ALIAS");
            Long indexTableID = (Long) row.get("INDEXTABLEID");
            String parentTableAlias = getParentTableAlias(dObj, (Long) row.get("PARENTTABLEID"));
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;
            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    String definedColumn = null;
                    try {
                        // Chooses the join direction: when MetaDataUtil.getDefinedColumnName
                        // resolves the first FK column on the parent table, the FK columns are the
                        // parent side and the referenced columns the child side; otherwise the two
                        // lists swap.
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while getting metadata", e);
                    }
                    if (definedColumn != null) {
                        parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                        childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    } else {
                        childColumnId = getStringArray(fkd.getFkColumns().toArray());
                        parentColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }

                    try {
                        HashMap selectColumn = getIndexColumnName(indexTableID);
                        Iterator<String> selectColumnIter = selectColumn.keySet().iterator();
                        if (joinWith == null) {
                            join = new Join(parentTable, childTable, parentColumnId, childColumnId, 1);
                            sql.addJoin(join);
                            String column = null;
                            while (selectColumnIter.hasNext()) {
                                column = (String) selectColumnIter.next();
                                String columnAlias = (String) selectColumn.get(column);
                                // The column names * and null are placeholders: * expands below to
                                // every column of the child table, and null selects nothing.
                                if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                    sql.addSelectColumn(Column.getColumn(childTable, column, columnAlias));
                                } else if (column.equalsIgnoreCase("*")) {
                                    columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                    if (columnList != null) {
                                        for (ColumnDefinition cd : columnList) {
                                            sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                        }
                                    }
                                }
                            }
                        } else if (joinWith != null && fkd.getFkColumns().contains(joinWith)) {
                            if (parentTableAlias == null) {
                                parentTableAlias = parentTable;
                            }
                            if (childTableAlias != null) {
                                String column = null;
                                join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, 1);
                                sql.addJoin(join);
                                while (selectColumnIter.hasNext()) {
                                    column = (String) selectColumnIter.next();
                                    String columnAlias = (String) selectColumn.get(column);
                                    if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                        sql.addSelectColumn(Column.getColumn(childTableAlias, column, columnAlias));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.FINE, "Exception is getting while trying to join ", ex);

                    }
                }
            }
        }
    }

    /**
     * Looks up the IndexTable row with this INDEXTABLEID among the module's rows; an id missing
     * there makes getRow return null and this line throw.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("NAME");
    }

    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception {
        return (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, 0)).get("ALIAS");
    }

    /**
     * Finds the IndexTable row by NAME; the table must be configured for the module, since the row
     * from getRow is dereferenced directly.
     */
    private Long getIndexTableID(DataObject dObj, String tableName) throws Exception {
        return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0)).get("INDEXTABLEID");
    }

    /**
     * Returns the IndexTable rows of one module, cached per module under SEARCH_INDEX followed by
     * the id, for example SEARCH_INDEX5, with the same database fallback as getSearchModules.
     */
    private DataObject getAllTables(Long moduleId) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexTable");
        DataObject searchIndexTables = null;
        try {
            searchIndexTables = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX" + moduleId);
            if (searchIndexTables == null) {
                searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
                CacheUtil.addToCache("SEARCH_INDEX" + moduleId, searchIndexTables, tableName);
            }
        } catch (Exception ex) {
            //if exception occurs directly from DB
            searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, 0));
        }
        return searchIndexTables;
    }

    /**
     * Converts each element with toString; a null element throws NullPointerException.
     */
    private String[] getStringArray(Object[] columnNames) {
        String[] tmp = new String[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
    }

    /**
     * Parses each element's text as a Long, so every element must be numeric.
     */
    private Long[] getLongArray(Object[] columnNames) {
        Long[] tmp = new Long[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = new Long(tmpColumnName.toString());
        }
        return tmp;
    }

    /**
     * To get the operation that has been occurred on the data set.
     *
     * @param moduleId
     * @param operation --->(Add, update, delete)
     * @return list of operations
     */
    private Set<Long> getAllPKColumnValues(final Long moduleId, final Long operation) throws Exception {
        final Set<Long> list = new TreeSet(Collections.reverseOrder());
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PendingIndexRecords"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "RECORDID"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "MODULEID"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "OPERATIONID"));
        Criteria criteria = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), operation, 0));
        sql.setCriteria(criteria);
        SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) {
                try {
                    while (ds.next()) {
                        list.add(ds.getAsLong("PKCOLUMNVALUE"));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the pending records", e);
                }
                return null;
            }
        });
        return list;
    }

    /**
     * To get the operation that has been occurred on the data set.
     *
     * @param moduleId
     * @param operation --->(Add, update, delete)
     * @param helpdeskId
     * @return list of operations
     */
    private Set<Long> getAllPortalSpecificPKColumnValues(final Long moduleId, final Long operation, final Long helpdeskId) throws Exception {
        final Set<Long> list = new TreeSet(Collections.reverseOrder());
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PendingIndexRecords"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "RECORDID"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "MODULEID"));
        sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "OPERATIONID"));
        Criteria criteria = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), operation, 0));
        sql.setCriteria(criteria);
        SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) {
                try {
                    while (ds.next()) {
                        Long pkColumnValue = ds.getAsLong("PKCOLUMNVALUE");
                        if (helpdeskId.longValue() == MDHSettings.getInstance().getHelpdeskId(pkColumnValue).longValue()) {
                            list.add(pkColumnValue);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the pending records", e);
                }
                return null;
            }
        });
        return list;
    }

    /**
     * During reindexing, all pending records of the module are replaced with
     * add operations for every record of its base table, the existing index
     * is deleted and a new index is created for the specific module.
     *
     * @param moduleName
     * @return successMsg --->(success/show_warning_message/exception message)
     */
    public String reIndexData(String moduleName) throws Exception {
        String successMsg = "";
        try {
            String baseTable = getBaseTableName(moduleName);
            Long moduleID = getSearchModuleID(moduleName);
            if (baseTable != null && moduleID != null) {
                String filePath = ServiceDeskUtil.getInstance().getAttachPathForLB() + File.separator + "LuceneIndex" + File.separator;
                File indexDirectory = new File(filePath + moduleName + "_index");
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleID, 0);
                // Every pending row of the module is cleared before one ADD per base table row is
                // queued, so older DELETE or UPDATE rows are not applied to the rebuilt index.
                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                // The INSERT SELECT reuses the primary key as RECORDID and copies HELPDESKID, so
                // the base table needs a HELPDESKID column and a single numeric key; for module 5
                // and key column ID it selects ID, 5, ID, 1 and HELPDESKID from the base table.
                String query = "insert into PendingIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ",1 , HELPDESKID FROM " + baseTable;
                logger.log(Level.INFO, "insert query =  {0}", query);
                try {
                    SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                        @Override
                        public Long transform(DataSet ds) {
                            return null;
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while inserting rows to PendingIndexRecords for " + moduleName + " module {0}", e);
                    throw e;
                }
                // The old folder tree is removed and createLuceneFile recreates it empty, so the
                // rebuilt index holds no documents of rows that no longer exist.
                if (indexDirectory.exists()) {
                    deleteThisFolder(indexDirectory);
                    indexDirectory.delete();
                }
                createLuceneFile();
                // reindex true only stops indexDocuments from setting Ismigrationcompleted when
                // there are no adds; the isAddingRecords check still applies.
                indexDocuments(moduleID, baseTable, true);
                successMsg = "success";
            } else {
                successMsg = "show_warning_message";
                logger.log(Level.INFO, "*  For PurchaseOrder Module, use this => Purchase_Order *");
            }
        } catch (Exception ex) {
            // The exception message becomes the return value, so callers receive the error text
            // instead of success.
            successMsg = ex.getMessage();
            logger.log(Level.SEVERE, "Exception while reindexing the data {0}", ex);
        }
        return successMsg;
    }

    /**
     * Queues a DELETE for each given key under the module that tableName resolves to by name or
     * base table. All rows are added in one call, and a failure is logged without being rethrown.
     */
    public void deleteIndexRow(Long[] pkColumnValue, String tableName, String columnName) throws Exception {
        try {
            Long moduleID = getSearchModuleID(tableName);
            DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
            if (moduleID != null) {
                for (Long woID : pkColumnValue) {
                    Row indexRow = new Row("PendingIndexRecords");
                    indexRow.set("MODULEID", moduleID);
                    indexRow.set("PKCOLUMNVALUE", woID);
                    indexRow.set("OPERATIONID", OPERATION_DELETE);
                    deleteIndexDO.addRow(indexRow);
                }
                DataAccessUtil.getInstance().add(deleteIndexDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add delete operation id {0}", ex);
        }
    }

    /**
     * Deletes the direct entries of the folder; File.delete returns false on a subfolder that
     * still has entries, so such subfolders stay.
     */
    private void deleteDir(File file) throws Exception {
        File contents[] = file.listFiles();
        for (int i = 0; i < contents.length; i++) {
            String fileName = contents[i].getName();
            contents[i].delete();
        }
    }

    /**
     * Removes the tree depth first and then the folder itself once it is empty; entries that fail
     * to delete leave their folders in place and raise no error.
     */
    private void deleteThisFolder(File delFolder) {
        logger.log(Level.INFO, "{0} exists(): {1}", new Object[]{delFolder.toString(), delFolder.exists()});

        if (delFolder != null && delFolder.exists()) {

            String[] list = delFolder.list();

            for (String temp : list) {
                File delFile = new File(delFolder, temp);
                if (delFile.isDirectory()) {
                    deleteThisFolder(delFile);
                } else {
                    delFile.delete();
                }
            }

            if (delFolder.list().length == 0) {
                delFolder.delete();
            }

        }
    }

    /**
     * True only when the settings enable search and the migration is completed and, under a load
     * balancer, the balancer has not disabled Lucene search; without a load balancer the balancer
     * check is not consulted.
     */
    public boolean isLuceneSearchEnabled() throws Exception {
        return isLuceneSearchEnabled(false) && (!AELoadbalancerUtil.getInstance().isEnabled() || !AELoadbalancerUtil.getInstance().isLuceneSearchDisabled());
    }

    /**
     * To find whether the search option is enabled in general setting in module
     * - SDP
     *
     * @param isSchedule
     * @return
     * @throws Exception
     */
    public boolean isLuceneSearchEnabled(boolean isSchedule) throws Exception {
        boolean isEnabled = false;
        DataObject dObj = getLuceneSettings();
        if (!dObj.isEmpty() && dObj.containsTable("LuceneSettings")) {
            String enableSearch = getLuceneSettingValue("EnableSearch");
            String isMigrationCompleted = (String) getLuceneSettingValue("IsmigrationCompleted");
            if (isSchedule) {
                isEnabled = (enableSearch.equalsIgnoreCase("true"));
            } else {
                isEnabled = (enableSearch.equalsIgnoreCase("true") && isMigrationCompleted.equalsIgnoreCase("true"));
            }
        }
        return isEnabled;
    }

    /**
     * To update the lucene settings while enabling/disabling the lucene search
     * within the SDP.
     *
     * @param category
     * @param paramValue
     * @throws Exception
     */
    public void updateLuceneSettings(String category, String paramValue) throws Exception {
        UpdateQueryImpl updateLuceneSetting = new UpdateQueryImpl("LuceneSettings");
        Criteria criteria = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), category, 0, false);
        updateLuceneSetting.setCriteria(criteria);
        updateLuceneSetting.setUpdateColumn("VALUE", paramValue);
        ResourcesUtil.getInstance().update(updateLuceneSetting);
    }

    /**
     * Collects PARENTTABLEID of each IndexTable row of the module named tableName, since one table
     * can be joined under several parents; the HashSet drops repeats and holds a null when a row
     * has no parent.
     */
    private Set<Long> getParentTableIdList(String tableName, Long moduleId) throws Exception {
        Set<Long> parentTableSet = new HashSet();
        DataObject baseTableDO = getAllTables(moduleId);
        Criteria criteria = new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, 0, false);
        Iterator it = baseTableDO.getRows("IndexTable", criteria);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            parentTableSet.add(row.getLong("PARENTTABLEID"));
        }
        logger.log(Level.INFO, "parentTableID is calling {0}", parentTableSet);
        return parentTableSet;
    }

    /**
     * Replaces each of ^ ( ) } { [ ] " ; and : with a hyphen, one replaceAll per character; a(b):c
     * becomes a-b--c.
     */
    private String getSpcialCharactersValue(String content) throws Exception {
        //replaces the special characters for sub module tables value
        content = content.replaceAll("\\^", "-");
        content = content.replaceAll("\\(", "-");
        content = content.replaceAll("\\)", "-");
        content = content.replaceAll("\\}", "-");
        content = content.replaceAll("\\{", "-");
        content = content.replaceAll("\\[", "-");
        content = content.replaceAll("\\]", "-");
        content = content.replaceAll("\"", "-");
        content = content.replaceAll(";", "-");
        content = content.replaceAll(":", "-");

        return content;
    }

    /**
     * Maps each IndexColumn NAME of the index table to its DISPLAYNAME in row order; a repeated
     * NAME keeps the last display name. Errors are printed and the map built up to then is
     * returned.
     */
    private HashMap getIndexColumnName(Long indexTableID) {
        HashMap selectColumnList = new LinkedHashMap();
        try {
            Criteria criteria = new Criteria(new Column("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
            DataObject indexColumnDO = getIndexColumn();
            Iterator it = indexColumnDO.getRows("IndexColumn", criteria);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String columnName = (String) row.get("NAME");
                String displayName = (String) row.getString("DISPLAYNAME");
                selectColumnList.put(columnName, displayName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return selectColumnList;
    }

    /**
     * Returns all IndexColumn rows through the INDEX_COLUMN cache entry, with a direct database
     * read when the cache call throws.
     */
    private DataObject getIndexColumn() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("IndexColumn");
        DataObject indexColumn = null;
        try {
            indexColumn = (DataObject) CacheUtil.getFromCache("INDEX_COLUMN");
            if (indexColumn == null) {
                indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
                CacheUtil.addToCache("INDEX_COLUMN", indexColumn, tableNames);
            }
        } catch (Exception ex) {
            indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
        }
        return indexColumn;
    }

    //get the join query to update the index for sub module tables
    private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, Long indexTableID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(refrenceTable));
        DataObject dObj = getAllTables(moduleId);
        String parentTable = getParentTable(dObj, indexTableID);
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refrenceTable);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(refrenceTable, pkColumnName));
        List<ForeignKeyDefinition> fkdList = null;
        // Walks from the changed table up the IndexTable parent chain, joining each step and
        // selecting each table's first key, until the base table is joined or no foreign key links
        // the pair. For a changed C whose parent is B, whose parent is base A, the first pass
        // joins C to B and the second B to A and stops. When a parent id is missing, the next step
        // joins straight to the base table.
        while (true) {
            fkdList = MetaDataUtil.getForeignKeys(refrenceTable, parentTable);
            if (fkdList == null || fkdList.isEmpty()) {
                break;
            }
            ArrayList<String> parentColumnId = new ArrayList();
            ArrayList<String> childColumnId = new ArrayList();
            for (ForeignKeyDefinition fkd : fkdList) {
                parentColumnId.addAll(fkd.getFkColumns());
                childColumnId.addAll(fkd.getFkRefColumns());
            }

            Criteria criteria;
            // childColumnId holds the referenced columns; when the reference table has the first
            // of them, those columns are matched on the reference table side, otherwise the FK
            // columns are.
            String childColumn = childColumnId.get(0);
            List referTableList = MetaDataUtil.getTableDefinitionByName(refrenceTable).getColumnNames();
            if (referTableList.contains(childColumn)) {
                criteria = getCriteriaForJoin(refrenceTable, parentTable, childColumnId, parentColumnId);
            } else {
                criteria = getCriteriaForJoin(refrenceTable, parentTable, parentColumnId, childColumnId);
            }
            Join join = new Join(refrenceTable, parentTable, criteria, 1);
            sql.addJoin(join);
            TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
            String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
            sql.addSelectColumn(Column.getColumn(parentTable, pkName));
            if (parentTable.equalsIgnoreCase(baseTable)) {
                break;
            } else {
                refrenceTable = parentTable;
                indexTableID = getParentTableID(moduleId, indexTableID);
                if (indexTableID == null) {
                    parentTable = baseTable;
                    continue;
                }
                parentTable = getParentTable(dObj, indexTableID);
            }
        }
        return sql;
    }

    /**
     * Pairs the columns by position and joins the pairs with or: columns [a, b] and [x, y] give
     * the pair (a, x) or the pair (b, y). The loop runs over parentColumnId, so childColumnId
     * needs at least as many entries.
     */
    private Criteria getCriteriaForJoin(String referenceTable, String parentTable, ArrayList<String> childColumnId, ArrayList<String> parentColumnId) {
        Criteria criteria = new Criteria(Column.getColumn(referenceTable, childColumnId.get(0)), Column.getColumn(parentTable, parentColumnId.get(0)), 0);
        for (int i = 1; i < parentColumnId.size(); i++) {
            criteria = criteria.or(new Criteria(Column.getColumn(referenceTable, childColumnId.get(i)), Column.getColumn(parentTable, parentColumnId.get(i)), 0));
        }
        return criteria;
    }

    /**
     * Returns the PARENTTABLEID of the given IndexTable row, null at the top of the chain; an
     * unknown id makes getRow return null and this line throw.
     */
    private Long getParentTableID(Long moduleId, Long indexTableId) throws Exception {
        DataObject dObj = getAllTables(moduleId);
        return (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableId, 0)).get("PARENTTABLEID");
    }

    /**
     * True when any row of tableName in addedObj changed one of the module's valid columns for
     * that table, comparing original and current values with !=. A * entry checks every CHAR
     * column of the table. A table with no valid columns gives false, so changes to it queue no
     * base records.
     */
    private boolean isValidColumn(String moduleName, String tableName, DataObject addedObj) throws Exception {
        boolean isValidColumn = false;
        ArrayList<String> validcolumnList = validColumnMap.get(moduleName).get(tableName);
        if (validcolumnList != null) {
            for (String columnName : validcolumnList) {
                Iterator rowItr = addedObj.getRows(tableName);
                while (rowItr.hasNext()) {
                    Row daobRow = (Row) rowItr.next();
                    List<ColumnDefinition> columnList = null;
                    if (columnName.equalsIgnoreCase("*")) {
                        columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
                        if (columnList != null) {
                            for (ColumnDefinition cd : columnList) {
                                if (cd.getDataType().equals(textDataType) && daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName())) {
                                    isValidColumn = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        if ((daobRow.getOriginalValue(columnName) != daobRow.get(columnName))) {
                            isValidColumn = true;
                            break;
                        }
                    }
                }
            }
        }
        return isValidColumn;

    }

    /**
     * Adds the tables that isValidTableList rejects, including PendingIndexRecords, the queue
     * table itself.
     */
    private void invalidTableMap() {
        inValidTables.add("Task_Input");
        inValidTables.add("PendingIndexRecords");
        inValidTables.add("ACTableColumns");
        inValidTables.add("DynamicTables");
    }

    /**
     * Chooses the fields the parser searches. The candidates are the module's fields, plus
     * udf_fields and the Conversation fields for Request, or the ArcConversation fields for
     * ArcRequest. When the text has field prefixes and each is a candidate, the result is
     * helpdeskid plus those prefixes; one unknown prefix, or none, gives all candidates.
     * subject:printer with subject known gives helpdeskid and subject.
     */
    private ArrayList getFieldsSearch(String searchData, Long moduleId) throws Exception {
        try {
            ArrayList<String> searchIn = new ArrayList();
            searchIn.add(HELPDESKID);
            ArrayList<String> allFields = new ArrayList<>((ArrayList) ALL_SEARCH_FIELDS.get(moduleId));
            // allFields is a copy, so the added udf_fields and conversation fields do not change
            // ALL_SEARCH_FIELDS.
            if (allFields != null) {
                if (moduleId.equals(getSearchModuleID("Request"))) {
                    allFields.add("udf_fields");
                    allFields.addAll((ArrayList) ALL_SEARCH_FIELDS.get(getModuleId("Conversation")));
                } else if (moduleId.equals(getSearchModuleID("ArcRequest"))) {
                    allFields.addAll((ArrayList) ALL_SEARCH_FIELDS.get(getModuleId("ArcConversation")));
                }
            }
            if (searchData.indexOf(':') != -1 && searchData.indexOf(':') != 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim().toUpperCase();
                    fieldname = fieldname.toLowerCase();
                    if (allFields.contains(fieldname) == false) {
                        searchIn = new ArrayList<>(allFields);
                        break;
                    }
                    searchIn.add(fieldname);
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else {
                searchIn = new ArrayList<>(allFields);
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for solutions : {0}", e);
            throw e;
        }
    }

    /**
     * To get the MODULEID of the Index module.
     *
     * @param module MODULE NAME
     * @return MODULEID (Long)
     * @throws Exception
     */
    public Long getModuleId(String module) throws Exception {
        DataObject dobj = getSearchModules();
        Criteria crit = new Criteria(Column.getColumn("SearchModule", "NAME"), module, 0);
        Long id = (Long) dobj.getValue("SearchModule", "MODULEID", crit);
        return id;
    }

    /**
     * To get the Module Name by its moduleId.
     *
     * @param moduleId
     * @return Module name based on the provided module ID
     * @throws Exception
     */
    public String getModuleNameById(Long moduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        return row.getString("NAME");
    }

    /**
     * To get the module id from the SearchModule table for the provides module
     * and its base table.
     *
     * @param moduleName
     * @param baseTable
     * @return MODULEID (Long)
     * @throws Exception
     */
    public Long getModuleId(String moduleName, String baseTable) throws Exception {
        DataObject dObj = getSearchModules();
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, 0, false);
        cri = cri.and(new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, 0, false));
        Row row = dObj.getRow("SearchModule", cri);
        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * Maps an operation name such as insert, update or delete to its AuditOperation OPERATION id
     * through a cached JSON object keyed by the lower-cased OPERATIONSTRING. The argument is used
     * as given, so it must already be lower case; an unknown name makes getLong throw
     * JSONException.
     */
    public Long getOperationId(String operation) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("AuditOperation");
        JSONObject json = (JSONObject) CacheUtil.getFromCache("AUDIT_OPERATION");
        if (json == null) {
            json = new JSONObject();
            DataObject dobj = DataAccessUtil.getInstance().get("AuditOperation", (Criteria) null);
            Iterator itr = dobj.getRows("AuditOperation");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long operationId = (Long) row.get("OPERATION");
                String operationName = (String) row.get("OPERATIONSTRING");
                json.put(operationName.toLowerCase(), operationId);
            }
            CacheUtil.addToCache("AUDIT_OPERATION", json, tableName);
        }
        Long id = json.getLong(operation);
        return id;
    }

    /**
     * Queues one record described by JSON with module, operation, primary_key_id and an optional
     * helpdesk_id that defaults to the thread's current helpdesk; Add is renamed to insert before
     * its id is looked up. When any PendingIndexRecords row already exists for that module and
     * key, the call returns unchanged, so the first queued operation for a key is kept. Otherwise
     * a row with the AuditOperation id and HELPDESKID is added.
     */
    public void addRecordForIndexing(JSONObject json) throws Exception {
        String module = json.getString("module");
        String operation = json.getString("operation");
        Long primaryKeyId = json.getLong("primary_key_id");
        Long helpDeskId;
        if (json.has("helpdesk_id")) {
            helpDeskId = json.getLong("helpdesk_id");
        } else {
            helpDeskId = MDHThreadLocal.getHelpdesk();
        }
        if ("Add".equals(operation)) {
            operation = "insert";
        }
        // Only records that belong to a portal are queued
        if (helpDeskId == null || helpDeskId <= 0) {
            return;
        }
        Long moduleId = getModuleId(module);
        Long operationId = getOperationId(operation);
        Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
        crit = crit.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), primaryKeyId, 0));
        DataObject dobj = DataAccessUtil.getInstance().get("PendingIndexRecords", crit);
        if (dobj.containsTable("PendingIndexRecords")) {
            return;
        } else {
            Long addOperationId = getOperationId("insert");
            Long updateOperationId = getOperationId("update");
            Long delOperationId = getOperationId("delete");

            if ("update".equals(operation)) {
                crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, 0);
                crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), delOperationId, 0));
                dobj.deleteRows("PendingIndexRecords", crit);
            } else if ("delete".equals(operation)) {
                crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, 0);
                crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), updateOperationId, 0));
                dobj.deleteRows("PendingIndexRecords", crit);
            }
            Row row = new Row("PendingIndexRecords");
            row.set("MODULEID", moduleId);
            row.set("PKCOLUMNVALUE", primaryKeyId);
            row.set("OPERATIONID", operationId);
            row.set("HELPDESKID", helpDeskId);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
    }

    /**
     * Queues an UPDATE for each given key of the Request module so those documents are rebuilt; a
     * row that fails to build is skipped, the rest go in one add, and a failure of that add is
     * only logged.
     */
    public void updateTagIndexRecords(ArrayList<Long> pkColumnValueList) {
        try {
            Long moduleId = getSearchModuleID("Request");
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            for (Long pkColumnValue : pkColumnValueList) {
                try {
                    Row prow = new Row("PendingIndexRecords");
                    prow.set("MODULEID", moduleId);
                    prow.set("PKCOLUMNVALUE", pkColumnValue);
                    prow.set("OPERATIONID", OPERATION_UPDATE);
                    dObj.addRow(prow);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while setting rows in PendingIndexRecords", e);
                }
            }
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding rows in PendingIndexRecords", e);
        }
    }

    /**
     * Lists every IndexColumn NAME across all index tables of the module in IndexTable row order;
     * names repeated across tables appear once per table.
     */
    public ArrayList getModuleColumns(String moduleName) throws Exception {
        Long moduleId = getSearchModuleID(moduleName);
        DataObject dObj = getAllTables(moduleId);
        DataObject columnDObj = getAllIndexConfColumns();
        ArrayList list = new ArrayList();
        Iterator itr = dObj.getRows("IndexTable");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Long indextableId = (Long) row.get("INDEXTABLEID");
            Criteria crit = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indextableId, 0);
            Iterator it = columnDObj.getRows("IndexColumn", crit);
            while (it.hasNext()) {
                Row colRow = (Row) it.next();
                String name = (String) colRow.get("NAME");
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Entry point for scheduled indexing. It runs when search is enabled in the settings, or while
     * Ismigrationcompleted is false, and then indexes every SearchModule. After such a migration
     * run the flag is set to true, so later runs depend only on EnableSearch.
     */
    public void executeIndexing() throws Exception {
        boolean isLuceneEnabled = getInstance().isLuceneSearchEnabled(true);
        String isMigrationComplated = getLuceneSettingValue("Ismigrationcompleted");
        boolean isReindex = "false".equals(isMigrationComplated) && true;
        String isConvIndexingAllowed = getLuceneSettingValue("IsConversationIndex");
        String isArcConvIndexingAllowed = getLuceneSettingValue("IsArcConversationIndex");
        if (isLuceneEnabled || isReindex) {
            DataObject dObj = getSearchModules();
            if (dObj != null && dObj.containsTable("SearchModule")) {
                Iterator it = dObj.getRows("SearchModule");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String baseTable = (String) row.get("BASETABLE");
                    Long moduleId = (Long) row.get("MODULEID");
                    // Base tables with Notification after their first character are conversation
                    // tables: RequestNotification needs IsConversationIndex true and any other
                    // such table IsArcConversationIndex true.
                    if (baseTable.indexOf("Notification") > 0) {
                        if ("RequestNotification".equals(baseTable)) {
                            if ("true".equals(isConvIndexingAllowed)) {
                                indexDocuments(moduleId, baseTable);
                            }
                        } else {
                            if ("true".equals(isArcConvIndexingAllowed)) {
                                indexDocuments(moduleId, baseTable);
                            }
                        }
                    } else {
                        indexDocuments(moduleId, baseTable);
                    }
                }
                if (isReindex && getLuceneSettingValue("Ismigrationcompleted").equalsIgnoreCase("false")) {
                    updateLuceneSettings("Ismigrationcompleted", "true");
                }
            }
        }
    }

    /**
     * Lists the portals whose results the user may see for this module: only the current helpdesk
     * when luceneSearchInAllPortal is false, otherwise every accessible portal. Each portal is
     * kept when a module-specific permission holds after that portal's details are loaded into
     * MDHThreadLocal; modules outside the chain below keep none. An empty result becomes the
     * single id 0, which search then requires as the helpdeskid.
     */
    private ArrayList getPortalIdsForLuceneSearch(Long moduleId) throws Exception {
        ArrayList<Long> searchEnabledPortalIds = new ArrayList<>();
        List<Long> accessiblePortalIds = new ArrayList<>();
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }
        // The bridge class is loaded by name on each call; a missing class makes Class.forName
        // throw.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
        for (Long portalId : accessiblePortalIds) {
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            if (moduleId.equals(getSearchModuleID("Project"))) {
                if (sdpBridge.isUserAllowedToViewProjectsTab()) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("User"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("asset_asset"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Solution"))) {
                String userType = ServiceDeskUtil.getInstance().getUserType();
                if (("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))
                        || ("Requester".equals(userType) && sdpBridge.canRequesterAccessSolution())) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Announcement"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements")) {
                    searchEnabledPortalIds.add(portalId);
                }
            }
        }
        // For Announcement across portals, the helpdesk id in MDHThreadLocal is cleared after the
        // loop.
        if (moduleId.equals(getSearchModuleID("Announcement")) && !"false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            MDHThreadLocal.setHelpdeskId(null);
        }
        if (searchEnabledPortalIds.size() == 0) {
            searchEnabledPortalIds.add(0L);
        }
        return searchEnabledPortalIds;
    }

    /**
     * To get all the IndexColumn from the table
     *
     * @return DataObject Row
     * @throws Exception
     */
    private DataObject getAllIndexConfColumns() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexColumn");
        DataObject searchIndexColumns = null;
        Criteria crit = null;
        try {
            searchIndexColumns = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX_COLUMN");
            if (searchIndexColumns == null) {
                searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
                CacheUtil.addToCache("SEARCH_INDEX_COLUMN", searchIndexColumns, tableName);
            }
        } catch (Exception ex) {
            //if exception occurs directly from DB
            searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
        }
        return searchIndexColumns;
    }

    /**
     *
     * @param categoryName
     * @return
     * @throws Exception
     */
    public String getLuceneSettingValue(String categoryName) throws Exception {
        DataObject luceneDO = getLuceneSettings();
        Criteria criteria = new Criteria(new Column("LuceneSettings", "CATEGORY"), categoryName, 0, false);
        Row luceneSettingRow = luceneDO.getRow("LuceneSettings", criteria);
        String columnValue = null;
        if (luceneSettingRow != null) {
            columnValue = (String) luceneSettingRow.get("VALUE");
        }
        logger.log(Level.FINE, "luceneSettingRow {0}", columnValue);
        return columnValue;
    }

    /**
     * Reads all LuceneSettings rows through the LUCENE_SETTINGS cache entry, with a direct read
     * when the cache call throws.
     */
    public DataObject getLuceneSettings() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("LuceneSettings");
        DataObject luceneSettings;
        try {
            luceneSettings = (DataObject) CacheUtil.getFromCache("LUCENE_SETTINGS", tableName, false);
            if (luceneSettings == null) {
                luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
                CacheUtil.addToCache("LUCENE_SETTINGS", luceneSettings, tableName);
            }
        } catch (Exception ex) {
            luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
        }
        return luceneSettings;
    }

    /**
     * To add the search module to UI
     *
     * @param searchModuleObject contains the JSON data.
     */
    public void createSearchModule(JSONObject searchModuleObject) {
        try {
            JSONArray searchModule = searchModuleObject.getJSONArray("SearchModule");
            JSONObject searchModuleJSONObject = searchModule.getJSONObject(0);
            String moduleName = searchModuleJSONObject.getString(NAME);
            String indexPath = SDDataManager.getInstance().getRootDir() + "LuceneIndex" + File.separator + moduleName + "_index";
            File indexDirectory = new File(indexPath);
            FSDirectory fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
            IndexWriter writer = getIndexWriter(fsd);
            writer.close();
            String baseTable = searchModuleJSONObject.getString("basetable");
            DataObject searchModuleDO = ResourcesUtil.getInstance().constructDataObject();
            Row searchRow = new Row("SearchModule");
            searchRow.set("NAME", moduleName);
            searchRow.set("BASETABLE", baseTable);
            searchRow.set("INDEXBYFIELD", true);
            searchModuleDO.addRow(searchRow);
            ResourcesUtil.getInstance().add(searchModuleDO);
            updateSearchModule(searchModuleObject, moduleName);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while adding the search module {0}", ex);
        }
    }

    /**
     * Update the Index table and index column table
     *
     * @param updateIndexColObject contain the JSON module data
     * @param moduleName
     */
    public void updateSearchModule(JSONObject updateIndexColObject, String moduleName) {
        try {
            Long moduleID = getSearchModuleID(moduleName);
            JSONArray indexColumn = updateIndexColObject.getJSONArray("IndexColumn");
            JSONArray indexTable = updateIndexColObject.getJSONArray("IndexTable");
            addORUpdateIndexTable(indexTable, moduleID);
            for (int i = 0; i < indexColumn.length(); i++) {
                JSONObject indexColumnJSONObject = indexColumn.getJSONObject(i);
                String columnName = indexColumnJSONObject.has(COLUMN_NAME) ? indexColumnJSONObject.getString(COLUMN_NAME) : null;
                String displayName = indexColumnJSONObject.has(DISPLAY_NAME) ? indexColumnJSONObject.getString(DISPLAY_NAME) : null;
                String validColumns = indexColumnJSONObject.has(VALID_COLUMN) ? indexColumnJSONObject.getString(VALID_COLUMN) : null;

                String tableAlias = indexColumnJSONObject.has(TABLE_ALIAS) ? indexColumnJSONObject.getString(TABLE_ALIAS) : null;

                if (tableAlias != null && !tableAlias.isEmpty()) {
                    if (columnName != null && !columnName.isEmpty() && displayName != null && !displayName.isEmpty()) {
                        String columnNames[] = columnName.split(",");
                        String displayNames[] = displayName.split(",");
                        String indexTableIds[] = tableAlias.split(",");
                        for (int j = 0; j < columnNames.length; j++) {
                            Long indexTableID = getIndexTableID(indexTableIds[j], moduleID);
                            if (!(getIndexColumnName(indexTableID).containsKey(columnNames[j]))) {
                                addIndexColumnName(columnNames[j], displayNames[j], indexTableID);
                            }
                        }
                    }

                    // Valid columns pair with tablealias by position the same way; the check for
                    // existing entries reads validColumnMap for the entry's tablename, which must
                    // be present in the JSON.
                    if (validColumns != null && !validColumns.isEmpty()) {
                        String validColumn[] = validColumns.split(",");
                        String indexTableIds[] = tableAlias.split(",");
                        for (int k = 0; k < validColumn.length; k++) {
                            List validColumnList = validColumnMap.get(moduleName).get(indexColumnJSONObject.getString(TABLE_NAME));
                            Long indexTableID = getIndexTableID(indexTableIds[k], moduleID);
                            if (!(validColumnList != null && validColumnList.contains(validColumn[k]))) {
                                addValidColumnName(validColumn[k], indexTableID);
                            }
                        }
                    }
                }
            }
            isValidColumnMap();
            addSearchFields();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * Inserts an IndexTable row for each entry whose alias the module does not have yet, leaving
     * existing aliases unchanged. A parenttablealias is looked up among the module's IndexTable
     * rows when the child is inserted, so parents belong before their children in the array.
     */
    private void addORUpdateIndexTable(JSONArray indexTableArray, Long moduleID) {
        try {
            for (int i = 0; i < indexTableArray.length(); i++) {
                DataObject indexTableDO = ResourcesUtil.getInstance().constructDataObject();
                JSONObject indexTableJSONObject = indexTableArray.getJSONObject(i);
                String indexTableName = indexTableJSONObject.getString(NAME);
                String alias = indexTableJSONObject.getString("alias");
                if (getIndexTableID(alias, moduleID) == null) {
                    Row indexRow = new Row("IndexTable");
                    indexRow.set("MODULEID", moduleID);
                    indexRow.set("NAME", indexTableName);
                    if (indexTableJSONObject.has(JOIN_WITH)) {
                        indexRow.set("JOINWITH", indexTableJSONObject.getString(JOIN_WITH));
                    }
                    indexRow.set("ALIAS", alias);
                    if (indexTableJSONObject.has(PARENT_TABLE_ALIAS)) {
                        indexRow.set("PARENTTABLEID", getIndexTableID(indexTableJSONObject.getString(PARENT_TABLE_ALIAS), moduleID));
                    }
                    indexTableDO.addRow(indexRow);
                    ResourcesUtil.getInstance().add(indexTableDO);
                }
            }
            isValidColumnMap();
            addSearchFields();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the table details in index table {0}", ex);
        }
    }

    //add the index table column
    private void addIndexColumnName(String columnName, String displayName, Long indexTableID) {
        try {
            DataObject indexColumnDO = ResourcesUtil.getInstance().constructDataObject();
            Row indexColumnRow = new Row("IndexColumn");
            indexColumnRow.set("INDEXTABLEID", indexTableID);
            indexColumnRow.set("NAME", columnName);
            // Display names are stored lower-cased; addSearchFields hands them to the query parser
            // as field names.
            indexColumnRow.set("DISPLAYNAME", displayName.toLowerCase());
            indexColumnDO.addRow(indexColumnRow);
            ResourcesUtil.getInstance().add(indexColumnDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * Inserts one ValidColumnConfiguration row; isValidColumn sees it only after isValidColumnMap
     * rebuilds the map.
     */
    private void addValidColumnName(String columnName, Long indexTableID) {
        try {
            DataObject validIndexColumnDO = ResourcesUtil.getInstance().constructDataObject();
            Row validColumnNameRow = new Row("ValidColumnConfiguration");
            validColumnNameRow.set("INDEXTABLEID", indexTableID);
            validColumnNameRow.set("NAME", columnName);
            validIndexColumnDO.addRow(validColumnNameRow);
            ResourcesUtil.getInstance().add(validIndexColumnDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the column details in index column table {0}", ex);
        }
    }

    /**
     * Resolves an alias within the module's IndexTable rows; addORUpdateIndexTable treats a null
     * result as an alias it has to insert.
     */
    private Long getIndexTableID(String alias, Long moduleID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("IndexTable", "ALIAS"), alias, 0);
        Criteria cri1 = new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleID, 0);
        cri = cri.and(cri1);
        DataObject indexTableDORow = getAllTables(moduleID);
        Long indexTableID = (Long) indexTableDORow.getValue("IndexTable", "INDEXTABLEID", cri);
        return indexTableID;
    }

    /**
     * Rebuilds validColumnMap from ValidColumnConfiguration: for each module it gathers its
     * INDEXTABLEIDs, reads their rows and groups column names by table name. Rows with
     * INDEXTABLEID 5 for table T and names A and B give {module: {T: [A, B]}}, and a module
     * without rows gets an empty inner map. On an error the old map stays in place.
     */
    private void isValidColumnMap() throws Exception {
        try {
            HashMap<String, HashMap<String, ArrayList<String>>> newValidColumnMap = new HashMap<>();
            Iterator moduleIter = getSearchModules().getRows("SearchModule");
            while (moduleIter.hasNext()) {
                HashMap<String, ArrayList<String>> tableMap;
                Row row = (Row) moduleIter.next();
                Long moduleID = (Long) row.get("MODULEID");
                String moduleName = (String) row.get("NAME");
                List<Long> indexTableIDs = new ArrayList<>();
                tableMap = new HashMap<>();
                Iterator tableIter = getAllTables(moduleID).getRows("IndexTable");
                while (tableIter.hasNext()) {
                    Row tableRow = (Row) tableIter.next();
                    indexTableIDs.add((Long) tableRow.get("INDEXTABLEID"));
                }
                Criteria criteria = new Criteria(Column.getColumn("ValidColumnConfiguration", "INDEXTABLEID"), indexTableIDs.toArray(), 8);
                DataObject validColumnDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ValidColumnConfiguration", criteria);
                Iterator validIter = validColumnDO.getRows("ValidColumnConfiguration");
                while (validIter.hasNext()) {
                    Row validRow = (Row) validIter.next();
                    String columnName = (String) validRow.get("NAME");
                    Long indextableID = validRow.getLong("INDEXTABLEID");
                    String indexTableName = (String) getAllIndexTables().get(indextableID);
                    if (tableMap.containsKey(indexTableName)) {
                        ArrayList<String> validColumnList = tableMap.get(indexTableName);
                        validColumnList.add(columnName);
                        tableMap.put(indexTableName, validColumnList);
                    } else {
                        ArrayList<String> columnNameList = new ArrayList<>();
                        columnNameList.add(columnName);
                        tableMap.put(indexTableName, columnNameList);
                    }
                }
                newValidColumnMap.put(moduleName, tableMap);
            }
            validColumnMap = newValidColumnMap;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the ValidColumnConfiguration table.");
            ex.printStackTrace();
        }

    }

    /**
     * Maps every INDEXTABLEID to its NAME across all modules, cached under INDEX_TABLE; on an
     * error the exception is printed and whatever was built is returned, which is null when the
     * cache call itself threw.
     */
    private HashMap getAllIndexTables() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexTable");
        HashMap searchIndexTables = null;
        try {
            searchIndexTables = (HashMap) CacheUtil.getFromCache("INDEX_TABLE", tableName, true);
            if (searchIndexTables == null) {
                searchIndexTables = new HashMap();
                DataObject searchIndexDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", (Criteria) null);
                Iterator it = searchIndexDO.getRows("IndexTable");
                while (it.hasNext()) {
                    Row indexRow = (Row) it.next();
                    Long indexTableID = indexRow.getLong("INDEXTABLEID");
                    String name = (String) indexRow.getString("NAME");
                    searchIndexTables.put(indexTableID, name);
                }
                CacheUtil.addToCache("INDEX_TABLE", searchIndexTables, tableName);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while adding the IndexTable.");
            ex.printStackTrace();
        }
        return searchIndexTables;
    }

    /**
     * Deletes a module's index folder under SDDataManager's root directory and its SearchModule
     * row. Custom modules are named by the lower-cased table of their identifier field, the same
     * name getSearchEnabledModuleID matches.
     */
    public void deleteSearchModule(Entity entity) throws Exception {
        String entityName = entity.getName();
        if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
            Field idField = entity.getIdentifierField();
            if (idField!=null){
                entityName = idField.getTableName().toLowerCase();
            }
        }
        String path = SDDataManager.getInstance().getRootDir() + File.separator + "LuceneIndex" + File.separator + entityName + "_index";
        File indexDir = new File(path);
        if (indexDir.exists() && indexDir.isDirectory()) {
            FileUtils.deleteDirectory(indexDir);
        }
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), entityName, 0);
        ResourcesUtil.getInstance().delete(cri);
    }

    /**
     * Rebuilds ALL_SEARCH_FIELDS: for each module, the display names of its IndexColumn rows, with
     * every column whose name starts with UDF_ folded into one udf_fields entry. Columns TITLE
     * shown as title, UDF_CHAR1 and UDF_CHAR2 give [title, udf_fields]. Modules are replaced one
     * by one, so the entry of a module no longer in SearchModule stays.
     */
    private void addSearchFields() throws Exception {
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long moduleID = (Long) row.get("MODULEID");
            String moduleName = (String) row.get("NAME");
            DataObject indexTableObj = getAllTables(moduleID);
            ArrayList indexTablIDS = new ArrayList();
            Iterator indexTableItr = indexTableObj.getRows("IndexTable");
            while (indexTableItr.hasNext()) {
                Row indexTableRow = (Row) indexTableItr.next();
                indexTablIDS.add(indexTableRow.get("INDEXTABLEID"));
            }
            Criteria colCri = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTablIDS.toArray(), 8);
            DataObject indexColObj = getAllIndexConfColumns();
            ArrayList fields = new ArrayList();
            boolean containsUDF = false;
            Iterator indexColItr = indexColObj.getRows("IndexColumn", colCri);
            while (indexColItr.hasNext()) {
                Row indexColRow = (Row) indexColItr.next();
                String columnName = indexColRow.getString("NAME");
                if (columnName != null) {
                    if (columnName.startsWith("UDF_")) {
                        containsUDF = true;
                    } else {
                        String displayName = indexColRow.getString("DISPLAYNAME");
                        if (displayName != null) {
                            fields.add(displayName);
                        }
                    }
                }
            }
            if (containsUDF) {
                fields.add("udf_fields");
            }
            ALL_SEARCH_FIELDS.put(moduleID, fields);
        }
    }

    /**
     * Deletes the named IndexColumn and ValidColumnConfiguration rows of one index table, where
     * tableName is matched against the IndexTable ALIAS. When the table has no IndexColumn rows
     * left, its IndexTable row goes too, and the in-memory maps are rebuilt.
     */
    public void removeIndexColumnName(String moduleName, String tableName, String[] columnNames) throws Exception {
        Long moduleID = getModuleId(moduleName);
        Long indexTableID = getIndexTableID(tableName, moduleID);
        Criteria colCri = new Criteria(Column.getColumn("IndexColumn", "NAME"), columnNames, 8);
        colCri = colCri.and(new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0));
        ResourcesUtil.getInstance().delete(colCri);
        colCri = new Criteria(Column.getColumn("ValidColumnConfiguration", "NAME"), columnNames, 8);
        colCri = colCri.and(new Criteria(Column.getColumn("ValidColumnConfiguration", "INDEXTABLEID"), indexTableID, 0));
        ResourcesUtil.getInstance().delete(colCri);
        colCri = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indexTableID, 0);
        DataObject dObj = ResourcesUtil.getInstance().get("IndexColumn", colCri);
        if (dObj == null || dObj.isEmpty()) {
            colCri = new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableID, 0);
            ResourcesUtil.getInstance().delete(colCri);
        }
        isValidColumnMap();
        addSearchFields();
    }

    /**
     * Finds the module's IndexTable row by alias and deletes it with all its descendants through
     * deleteIndexTableRow, then rebuilds the maps; an unknown alias changes nothing.
     */
    public void removeIndexTable(String moduleName, String table_alias) throws Exception {
        Long moduleID = getModuleId(moduleName);
        Criteria c = new Criteria(Column.getColumn("IndexTable", "ALIAS"), table_alias, 0);
        c = c.and(new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleID, 0));
        DataObject DO = getAllTables(moduleID).getDataObject("IndexTable", c);
        if (DO != null && !DO.isEmpty()) {
            Row r = DO.getFirstRow("IndexTable");
            if (r != null) {
                Long indextableId = r.getLong("INDEXTABLEID");
                deleteIndexTableRow(moduleID, indextableId);
                isValidColumnMap();
                addSearchFields();
            }

        }
    }

    /**
     * Deletes depth first: children found by PARENTTABLEID are removed before the row itself. For
     * A (1) with child B (2) and grandchild C (3), deleting 1 removes 3, then 2, then 1. Children
     * are read from the cached getAllTables rows.
     */
    public void deleteIndexTableRow(Long moduleID, Long parentTableID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("IndexTable", "PARENTTABLEID"), parentTableID, 0);
        DataObject DO = getAllTables(moduleID).getDataObject("IndexTable", c);
        if (DO != null && !DO.isEmpty()) {
            Iterator<Row> iterator = DO.getRows("IndexTable");
            while (iterator.hasNext()) {
                Row indexTableRow = iterator.next();
                Long indexTableID = indexTableRow.getLong("INDEXTABLEID");
                deleteIndexTableRow(moduleID, indexTableID);
            }
        }
        logger.log(Level.INFO, "Deleting the IndexTable id ::::: {0}", new Object[]{parentTableID});
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableID, 0));
    }

    /**
     * True when each value is at most the one before it, compared as longs; empty and
     * single-element lists count as descending, [5, 5, 3] is true and [3, 5] false.
     */
    private static boolean isListDescending(List<String> list) {
        int size = list.size();
        for (int i = 1; i < size; i++) {
            long val1 = Long.parseLong(list.get(i));
            long val2 = Long.parseLong(list.get(i-1));
            if (val1 > val2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Removes the documents of the given keys from one index folder and commits. Documents are
     * matched by an exact Term on id, which works because addDocumentsToIndex indexes id as an
     * untokenized StringField; the conversation base tables are matched on conv_id instead. Errors
     * are logged, and the writer and directory are closed in finally in either case.
     */
    private void deleteDocumentsFromIndex(String baseTable, Long moduleId, String indexPath, Set<Long> pkValuesForDelete) {
        FSDirectory fsd = null;
        IndexWriter writer = null;
        try {
            File indexDirectory = new File(indexPath);
            fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
            writer = getIndexWriter(fsd);
            Term[] terms = new Term[pkValuesForDelete.size()];
            int i = 0;
            for (Long id : pkValuesForDelete) {
                if ("RequestNotification".equals(baseTable) || "Arc_Notification".equals(baseTable)) {
                    terms[i++] = new Term("conv_id", id.toString());
                } else {
                    terms[i++] = new Term("id", id.toString());
                }
                logger.log(Level.FINE, "Deleted pkValuesForDelete {0}", id);
            }
            writer.deleteDocuments(terms);
            writer.commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting data from index file  {0}", e);
        } finally {
            try {
                if (writer != null && writer.isOpen()) {
                    writer.close();
                }
                if (fsd != null) {
                    fsd.close();
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "Exception while closing directory while deleting data from index file  {0}", ex);
            }
        }
    }

    /**
     * Writes documents for the add keys into the module's current year folder in batches of
     * IndexquerySize keys. The folder is <basePath><module>_index/<year>, or <year>_#n with the
     * highest n among existing folders, and a new part folder n+1 is started once it grows over 2
     * GiB. After each batch is written, every PendingIndexRecords row of those keys is deleted,
     * whatever its operation. At the end the writer commits and the module's own LuceneSettings
     * flag is set to true if it was false.
     */
    private void addDocumentsToIndex(JSONObject inputInfo, String moduleName, Set<Long> pkValuesForAdd) {
        IndexWriter writer = null;
        FSDirectory fsd = null;
        try {
            Calendar cal = Calendar.getInstance();
            String yearDir = String.valueOf(cal.get(Calendar.YEAR));
            String baseTable = inputInfo.getString("base_table");
            String moduleId = Long.toString(inputInfo.getLong("module_id"));
            int dirPartCount = 0;
            String indexPath = basePath + moduleName + "_index";
            // The canonical form turns the relative ../LuceneIndex root into an absolute path
            // before the folders are listed.
            indexPath = new File(indexPath).getCanonicalPath();
            File file = new File(indexPath);
            File years[] = file.listFiles();
            // listFiles returns null when the module folder is missing; no part folders are
            // counted then.
            if (years != null) {
                for (File childDirName : years) {
                    String folderName = childDirName.toString();
                    if (folderName.contains("_#")) {
                        // The part number is the text after _# in the folder path: folders 2023,
                        // 2024_#1 and 2024_#3 give dirPartCount 3; with no such folder it stays 0
                        // and the plain year folder is used.
                        int tmpDirPart = Integer.parseInt(folderName.split("_#")[1]);
                        if (tmpDirPart > dirPartCount) {
                            dirPartCount = tmpDirPart;
                        }
                    }
                }
            }
            if (dirPartCount > 0) {
                indexPath = indexPath + File.separator + yearDir + "_#" + dirPartCount;
            } else {
                indexPath = indexPath + File.separator + yearDir;
            }
            String moduleRowCount = moduleName + "IndexDocCount";
            File indexDirectory = new File(indexPath);
            fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
            writer = getIndexWriter(fsd);
            Set<Long> pkValuesAddSubList = new TreeSet(Collections.reverseOrder());
             int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
            int i = 0;
            for (Long addKeyId : pkValuesForAdd) {
                pkValuesAddSubList.add(addKeyId);
                // A batch is flushed when it reaches IndexquerySize or at the last key; with size
                // 2 and keys 9, 7, 5 the batches are {9, 7} and {5}.
                if (pkValuesAddSubList.size() == indexQuerySize || i == pkValuesForAdd.size() - 1) {
                    JSONArray dataJsonArr = getModuleData(inputInfo, pkValuesAddSubList);
                    int len = dataJsonArr.length();
                    // 2 * 1024 * 1024 is 2097152 as an int, and the final long factor makes the
                    // limit 2147483648 bytes without int overflow.
                    if(FileUtils.sizeOfDirectory(indexDirectory) > 2 * 1024 * 1024 * 1024l) {
                        writer.commit();
                        writer.close();
                        try {
                                if (writer != null && writer.isOpen()) {
                                    writer.close();
                                }
                                if (fsd != null) {
                                    fsd.close();
                                }
                            } catch (IOException ex) {
                                logger.log(Level.INFO, "Exception while closing directory while deleting data from index file  {0}", ex);
                            }
                        indexPath = basePath + moduleName + "_index";
                        // The new writer goes to <year>_#(dirPartCount+1), for example 2024_#4
                        // after 2024_#3, and later batches of this run write there.
                        indexPath = indexPath + File.separator + yearDir + "_#" + (dirPartCount+1);
                        indexDirectory = new File(indexPath);
                        fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
                        writer = getIndexWriter(fsd);
                    }
                    try {
                        for (int counter = 0; counter < len; counter++) {
                            JSONObject dataJson = dataJsonArr.getJSONObject(counter);
                            String id = dataJson.getString("id");
                            Document document = new Document();
                            // id is indexed as one untokenized term and stored, so
                            // deleteDocumentsFromIndex can match it exactly and search can read it
                            // back.
                            document.add(new StringField("id",id, org.apache.lucene.document.Field.Store.YES));
                            Long sortId = null;
                            if(dataJson.has("sort_id")) {
                                sortId = dataJson.getLong("sort_id");
                            } else {
                                sortId = new Long(id);
                            }
                            // sort_id is added three ways: LongPoint for numeric queries,
                            // StoredField to read the value back and NumericDocValuesField for the
                            // sort in search. When the data has no sort_id the id is used, and a
                            // non-numeric id then throws.
                            document.add(new LongPoint("sort_id",sortId));
                            document.add(new StoredField("sort_id", sortId));
                            document.add(new NumericDocValuesField("sort_id", sortId));
                            document.add(new SortedDocValuesField("id",new BytesRef(id)));
                            Iterator<String> keys = dataJson.keys();
                            while(keys.hasNext()){
                                String key = keys.next();
                                // Every other key becomes a stored, tokenized text field with
                                // lower-cased text, which the whitespace analyzer splits on
                                // spaces.
                                if(!"id".equals(key)) {
                                    Object value = dataJson.get(key);
                                    // Ensuring all data can be converted to String
                                    String data = value.toString();
                                    document.add(new org.apache.lucene.document.Field(key,data.toLowerCase(),TextField.TYPE_STORED));
                                }
                            }
                            writer.addDocument(document);
                        }
                        try {
                            // moduleId is the string form here; rows of every operation for the
                            // batch keys are removed, so an UPDATE row goes once its new document
                            // is written.
                            Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                            cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), 8);
                            logger.log(Level.INFO, "Criteria before deletion for module id {0} is {1}", new Object[]{moduleId, cri});
                            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Module id is {0}", moduleId);
                            logger.log(Level.INFO, "PK column values are {0}", pkValuesAddSubList);
                            logger.log(Level.INFO, "Exception while deletion of entries in PendingIndexRecords", e);
                        }
                        pkValuesAddSubList.clear();

                    } catch (IOException | JSONException e) {
                        // I/O and JSON errors stop the remaining batches; keys not yet written
                        // stay queued, because their rows are deleted only after their batch is
                        // written.
                        logger.log(Level.SEVERE, "Error occured while indexing ..{0}", e);
                        throw e;
                    }
                }
                i++;
            }
            if (writer != null) {
                writer.commit();
            }
            // Each module has a LuceneSettings category named after it, switched from false to
            // true when a run gets this far.
            if ("false".equals(getLuceneSettingValue(moduleName))) {
                updateLuceneSettings(moduleName, "true");
            }
            logger.log(Level.INFO, "data is commited in lucene folder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while closing direcory for indexing", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "Exception while closing writer for indexing", ex);
            }
            try {
                if (fsd != null) {
                    fsd.close();
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "Exception while closing direcory for indexing", ex);
            }
        }
    }

    /**
     * Writes the given asset or CMDB documents in one batch into the same year or part folder
     * scheme as addDocumentsToIndex, with the same document layout: id, the sort_id fields and
     * every other key as lower-cased text. The PendingIndexRecords rows of the written ids are
     * then deleted under the module id looked up by name.
     */
    public void addDocumentsForAssetData(JSONArray dataJsonArr, String moduleName) {
        IndexWriter writer = null;
        FSDirectory fsd = null;
        try {
            Calendar cal = Calendar.getInstance();
            String yearDir = String.valueOf(cal.get(Calendar.YEAR));
            String moduleId = getSearchModuleID(moduleName).toString();
            int dirPartCount = 0;
            String indexPath = basePath + moduleName + "_index";
            indexPath = new File(indexPath).getCanonicalPath();
            File file = new File(indexPath);
            File years[] = file.listFiles();
            if (years != null) {
                for (File childDirName : years) {
                    String folderName = childDirName.toString();
                    if (folderName.contains("_#")) {
                        int tmpDirPart = Integer.parseInt(folderName.split("_#")[1]);
                        if (tmpDirPart > dirPartCount) {
                            dirPartCount = tmpDirPart;
                        }
                    }
                }
            }
            if (dirPartCount > 0) {
                indexPath = indexPath + File.separator + yearDir + "_#" + dirPartCount;
            } else {
                indexPath = indexPath + File.separator + yearDir;
            }
            File indexDirectory = new File(indexPath);
            fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
            writer = getIndexWriter(fsd);
            int len = dataJsonArr.length();
            if(FileUtils.sizeOfDirectory(indexDirectory) > 2 * 1024 * 1024 * 1024l) {
                writer.commit();
                writer.close();
                try {
                        if (writer != null && writer.isOpen()) {
                            writer.close();
                        }
                        if (fsd != null) {
                            fsd.close();
                        }
                    } catch (IOException ex) {
                        logger.log(Level.INFO, "Exception while closing directory while deleting data from index file", ex);
                    }
                indexPath = basePath + moduleName + "_index";
                indexPath = indexPath + File.separator + yearDir + "_#" + (dirPartCount+1);
                indexDirectory = new File(indexPath);
                fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
                writer = getIndexWriter(fsd);
            }
            try {
                // Collects the written ids, as given in the JSON, so their queue rows can be
                // deleted after the batch.
                ArrayList<String> assetIDsToDelete = new ArrayList<>();
                for (int counter = 0; counter < len; counter++) {
                    JSONObject dataJson = dataJsonArr.getJSONObject(counter);
                    String id = dataJson.getString("id");
                    assetIDsToDelete.add(id);
                    Document document = new Document();
                    document.add(new StringField("id",id, org.apache.lucene.document.Field.Store.YES));
                    Long sortId = null;
                    if(dataJson.has("sort_id")) {
                        sortId = dataJson.getLong("sort_id");
                    } else {
                        sortId = new Long(id);
                    }
                    document.add(new LongPoint("sort_id",sortId));
                    document.add(new StoredField("sort_id", sortId));
                    document.add(new NumericDocValuesField("sort_id", sortId));
                    document.add(new SortedDocValuesField("id",new BytesRef(id)));
                    Iterator<String> keys = dataJson.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        if(!"id".equals(key)) {
                            Object value = dataJson.get(key);
                            // Ensuring all data can be converted to String
                            String data = value.toString();
                            document.add(new org.apache.lucene.document.Field(key,data.toLowerCase(),TextField.TYPE_STORED));
                        }
                    }
                    writer.addDocument(document);
                }
                try {
                    Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                    cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), assetIDsToDelete.toArray(), 8);
                    logger.log(Level.INFO, "Criteria before deletion for module id {0} is {1}", new Object[]{moduleId, cri});
                    SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Module id is {0}", moduleId);
                    logger.log(Level.INFO, "PK column values are {0}", assetIDsToDelete);
                    logger.log(Level.INFO, "Exception while deletion of entries in PendingIndexRecords", e);
                }
                assetIDsToDelete.clear();

            } catch (IOException | JSONException e) {
                logger.log(Level.SEVERE, "Error occured while indexing", e);
                throw e;
            }
            if (writer != null) {
                writer.commit();
            }
            logger.log(Level.INFO, "data is commited in lucene folder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while closing direcory for indexing", e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "Exception while closing writer for indexing", ex);
            }
            try {
                if (fsd != null) {
                    fsd.close();
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "Exception while closing direcory for indexing", ex);
            }
        }
    }

    /**
     * Fetches one batch of keys as a JSON array of objects holding id and field values. WorkOrder,
     * SDUser, RequestNotification and Arc_Notification come from the bridge class loaded by name;
     * any other base table is read with getSelectQuery, converted row by row and grouped by id, so
     * several joined rows of one record become one object.
     */
    private JSONArray getModuleData(JSONObject inputInfo, Set<Long> pkIdSet) throws Exception {
        String table = inputInfo.getString("base_table");
        Long moduleId = inputInfo.getLong("module_id");
        Long helpdeskId = inputInfo.has("helpdesk_id") ? inputInfo.getLong("helpdesk_id") : null;
        ArrayList pkIdList = pkIdSet.stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new));
        JSONArray dataArray = null;
        AeSdpBridgeInterface sdpBridge = null;
        boolean needBridge = "WorkOrder".equals(table) || "SDUser".equals(table) || "RequestNotification".equals(table) || "Arc_Notification".equals(table);
        if(needBridge) {
            sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
        }
        if("WorkOrder".equals(table)) {
            dataArray = sdpBridge.getWODataToIndex(pkIdList);
        } else if("SDUser".equals(table)) {
            dataArray = sdpBridge.getUserDataToIndex(pkIdList);
        } else if("RequestNotification".equals(table)) {
            dataArray = sdpBridge.getConversationDataToIndex(pkIdList);
        } else if("Arc_Notification".equals(table)) {
            dataArray = sdpBridge.getArcConversationDataToIndex(pkIdList);
        } else {
            SelectQuery sql = getSelectQuery(moduleId, table, pkIdList);
            dataArray = getJSONDataToIndex(sql, table);
            dataArray = groupJSONData(dataArray);
        }
        return dataArray;
    }

    /**
     * Converts each DataSet row into a JSON object: id is the base table's first key as text, each
     * non-empty column goes under its column name, and columns whose name contains udf in any case
     * are joined into udf_fields with a leading space. Key 42, title Printer, UDF_CHAR1 red and an
     * empty UDF_CHAR2 give id 42, title Printer and udf_fields " red". Errors are logged and the
     * rows converted up to then are returned.
     */
    private JSONArray getJSONDataToIndex(SelectQuery sql, final String baseTable) throws Exception {
        final JSONArray jsonArr = new JSONArray();
        SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) {
                try {
                    TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                    String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                    logger.log(Level.FINE, "Indexing for table {0}", baseTable);
                    while (ds.next()) {
                        JSONObject json = new JSONObject();
                        Object obj = ds.getValue(pkColumnName);
                        String idValue = obj.toString();
                        StringBuilder additionalFieldData = new StringBuilder();
                        json.put("id", idValue);
                        int j = 1;
                        int colCnt = ds.getColumnCount();
                        boolean isUDFFieldsAdded = false;
                        while (j <= colCnt) {
                            String colName = ds.getColumnName(j);
                            String colVal = ds.getAsString(j++);
                            if(colVal == null || colVal.isEmpty()) {
                                continue;
                            }
                            if (colName.toLowerCase().contains("udf")) {
                                additionalFieldData.append(" ").append(colVal);
                                isUDFFieldsAdded = true;
                            } else {
                                json.put(colName,colVal);
                            }
                        }
                        if(isUDFFieldsAdded) {
                            json.put("udf_fields", additionalFieldData.toString());
                        }
                        jsonArr.put(json);
                    }
                    
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting data set", e);
                }
                return null;
            }
        });
        return jsonArr;
    }

    // if more than 1 entries having same data for a field, clubbing them into one entry
    private JSONArray groupJSONData(JSONArray dataArray) {
        // Per field, the distinct values of one id are kept in first-seen order and joined with
        // spaces: {id 42, tag a}, {id 42, tag b} and {id 42, tag a} become {id 42, tag a b}. The
        // output follows HashMap order, not input order, and each value is read with getString.
        Map<Long, Map<String, Set<String>>> groupedData = new HashMap<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject data = dataArray.getJSONObject(i);
            Long id = data.getLong("id");
            groupedData.putIfAbsent(id, new HashMap<>());
            for (String key : data.keySet()) {
                if (!key.equals("id")) {
                    groupedData.get(id).computeIfAbsent(key, k -> new LinkedHashSet<>()).add(data.getString(key));
                }
            }
        }
        JSONArray resultArray = new JSONArray();
        for (Map.Entry<Long, Map<String, Set<String>>> entry : groupedData.entrySet()) {
            JSONObject groupedJSON = new JSONObject();
            groupedJSON.put("id", entry.getKey().toString());
            for (Map.Entry<String, Set<String>> fieldEntry : entry.getValue().entrySet()) {
                groupedJSON.put(fieldEntry.getKey(), String.join(" ", fieldEntry.getValue()));
            }
            resultArray.put(groupedJSON);
        }
        return resultArray;
    }

    /**
     * Adds sub-module table data to dataArray. For the default helpdesk, tables ending in _<id> of
     * any other portal are dropped; for another helpdesk only tables ending in _<its id> stay.
     * With portals 1 as default, 2 and 3 and tables T, T_2 and T_3, helpdesk 1 keeps T and
     * helpdesk 2 keeps T_2. Kept tables with more than one column are queried in groups of up to
     * four, each capped at IndexquerySize rows, and merged by id.
     */
    private JSONArray mergeUDFData(JSONArray dataArray, Long moduleId, ArrayList pkValuesAddSubList, Long helpdeskID) throws Exception {
        ArrayList<String> indexSubTable = (ArrayList) ALL_SUBMODULE_TABLES.get(moduleId);
        if(helpdeskID != null) {
            if(helpdeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                helpdeskIDs.remove(helpdeskID);
                for(Long portalID : helpdeskIDs) {
                    indexSubTable.removeIf(element -> element.endsWith("_"+portalID));
                }
            } else {
                indexSubTable.removeIf(element -> !element.endsWith("_"+helpdeskID));
            }
        }
        ArrayList subTablesList = new ArrayList();
        JSONArray udfArray = new JSONArray(); 
        int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));
        if (indexSubTable != null && !indexSubTable.isEmpty()) {
            for (int k = 0; k < indexSubTable.size(); k++) {
                if (MetaDataUtil.getTableDefinitionByName(indexSubTable.get(k)).getColumnList().size() > 1) {
                    subTablesList.add(indexSubTable.get(k));
                }
                // A group is flushed at four tables or at the last table; a one-column table is
                // left out of the group, but its position as the last table still flushes it.
                if (subTablesList.size() == 4 || k == indexSubTable.size() - 1) {
                    SelectQuery sql = getSubSelectQuery(moduleId, subTablesList, pkValuesAddSubList);
                    sql.setRange(new Range(1, indexQuerySize));
                    udfArray.putAll(getJSONDataToIndex(sql, indexSubTable.get(k)));
                    subTablesList.clear();
                }
            }
        }
        return mergeJSONArray(dataArray,udfArray);
    }

    /**
     * Joins the arrays by integer id: dataArray objects are copied, udfArray keys overwrite or
     * extend them, and udf objects without a match are added as new entries. The result follows
     * HashMap order.
     */
    private JSONArray mergeJSONArray(JSONArray dataArray, JSONArray udfArray) {
        Map<Integer, JSONObject> map = new HashMap<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject obj = dataArray.getJSONObject(i);
            int id = obj.getInt("id");
            map.put(id, new JSONObject(obj.toMap()));
        }
    
        for (int i = 0; i < udfArray.length(); i++) {
            JSONObject obj = udfArray.getJSONObject(i);
            int id = obj.getInt("id");
            if (map.containsKey(id)) {
                JSONObject existingObj = map.get(id);
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    existingObj.put(key, obj.get(key));
                }
            } else {
                map.put(id, new JSONObject(obj.toMap()));
            }
        }
    
        JSONArray resultArray = new JSONArray();
        for (JSONObject value : map.values()) {
            resultArray.put(value);
        }
    
        return resultArray;
    }
    

    /**
     * Fills ALL_SUBMODULE_TABLES with each module's IndexSubModuleTable names; modules without any
     * get no entry, which indexDocuments reads as having no sub-modules.
     */
    private void addSubModuleTableName() throws Exception {
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long moduleID = (Long) row.get("MODULEID");
            Criteria indexSubCri = new Criteria(Column.getColumn("IndexSubModuleTable", "MODULEID"), moduleID, 0);
            DataObject indexSubTableDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexSubModuleTable", indexSubCri);
            ArrayList<String> tableNames = new ArrayList<>();
            Iterator indexSubTableItr = indexSubTableDO.getRows("IndexSubModuleTable", indexSubCri);
            while (indexSubTableItr.hasNext()) {
                Row indexSubTableRow = (Row) indexSubTableItr.next();
                tableNames.add(indexSubTableRow.getString("NAME"));
            }
            if (!tableNames.isEmpty()) {
                ALL_SUBMODULE_TABLES.put(moduleID, tableNames);
            }
        }

    }

    /** The folder of the module indexes: the shared attach path's under a load balancer, else the one beside the working directory. */
    private static String getIndexRootPath() throws Exception {
        if (AELoadbalancerUtil.getInstance().isEnabled()) {
            return ServiceDeskUtil.getInstance().getAttachPathForLB() + File.separator + "LuceneIndex" + File.separator;
        }
        return ".." + File.separator + "LuceneIndex" + File.separator;
    }

    /**
     * Queues the given modules for a full rebuild: for each helpdesk, that helpdesk's pending rows
     * of the module are replaced with one ADD per base table row of the helpdesk, then the
     * module's index folder is deleted. The next indexDocuments run reads those ADD rows and
     * writes the folder again. asset_asset and cmdb are skipped for helpdesks where Assets or
     * CMDBModule is off, and the caller's helpdesk id is restored at the end.
     */
    public void insertModuleIDs(Long[] moduleIDs) {
        Long portalID = MDHThreadLocal.getHelpdesk();
        try {
            String filePath = getIndexRootPath();
            DataObject dataObject = DataAccessUtil.getInstance().get("SearchModule", new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleIDs, 8));
            Iterator iter = dataObject.getRows("SearchModule");
            while (iter.hasNext()) {
                Row searchModuleRow = (Row) iter.next();
                Long moduleId = (Long) searchModuleRow.getLong("MODULEID");
                String baseTable = (String) searchModuleRow.getString("BASETABLE");
                String moduleName = (String) searchModuleRow.getString("NAME");
                if (baseTable != null && moduleName != null) {
                    File indexDirectory = new File(filePath + moduleName + "_index");
                    TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                    String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                    Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
                    for (Long helpdeskID : helpdeskIDs) {
                        // The isModuleEnabled checks below run with this helpdesk set in
                        // MDHThreadLocal.
                        MDHThreadLocal.setHelpdeskId(helpdeskID);
                        boolean skipReindex = false;
                        if ("asset_asset".equals(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            skipReindex = true;
                        }
                        else if ("cmdb".equals(moduleName) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                            skipReindex = true;
                        }
                        if(skipReindex) {
                            logger.log(Level.INFO,"Skipping {0} module reindexing for helpdeskID {1}",new Object[]{moduleName,helpdeskID});
                            continue;
                        }
                        Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, 0);
                        cri = cri.and(new Criteria(Column.getColumn("PendingIndexRecords", "HELPDESKID"), helpdeskID, 0));
                        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                        // The same INSERT SELECT as in reIndexData, limited to one helpdesk; for
                        // helpdesk 2 and module 5 it ends with where HELPDESKID = 2.
                        String query = "insert into PendingIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT " + pkColumnName + "," + moduleId + "," + pkColumnName + ",1 , HELPDESKID FROM " + baseTable + " where HELPDESKID = " + helpdeskID;
                        logger.log(Level.INFO, "insert query =  {0}", query);
                        try {
                            SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                                @Override
                                public Long transform(DataSet ds) {
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while inserting rows to PendingIndexRecords for " + moduleName + " module {0}", e);
                            // A failed insert is rethrown, which ends the work for all remaining
                            // modules through the outer catch and leaves the current module's
                            // folder in place.
                            throw e;
                        }
                    }
                    // The folder is deleted only after every helpdesk's rows were queued without
                    // error.
                    if (indexDirectory.exists()) {
                        FileUtils.deleteDirectory(indexDirectory);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reindexing the data {0}", ex);
        } finally {
            MDHThreadLocal.setHelpdeskId(portalID);
        }

    }
}
