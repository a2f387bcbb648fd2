/*
 * Watches for database writes made while serving an HTTP GET request and logs or blocks them as
 * possible cross-site request forgery. recordDBModification checks the tables being written
 * against the table set read from CSRFTables.txt. checkForViolation removes fully excluded tables
 * from a persistence request, then requires every remaining table, and every changed column in it,
 * to appear in the exclusions read from CSRFColumns.txt. Flags come from
 * csrfdetection-conf.properties, and the current request comes from MSPThreadLocal. All lists and
 * properties are static and shared, and checkForViolation does nothing until initialise has loaded
 * the exclusions and set init.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Reached through getInstance; the constructor reads the table set and properties, but column
 * exclusions are read only by initialise or by a later loadTables call.
 */
public class CSRFDetectionUtil {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CSRFDetectionUtil csrfdetection = null;
    private static Logger logger = Logger.getLogger(CSRFDetectionUtil.class.getName());
    /**
     * Lower-cased table names. With enable_whitelisting set to "true", a written table that is in
     * this set triggers; otherwise a table that is not in it triggers.
     */
    private static HashSet<String> interestedTables = null;
    /**
     * Replaced by every constructor and initialise call; read for the prePersistence,
     * printRequestParams and enable_whitelisting keys.
     */
    public static Properties props = null;

    /**
     * On the first construction init is still false, so loadTables skips the column exclusions
     * here.
     */
    public CSRFDetectionUtil() {
        loadTables();
        this.props = readConfProps();
    }
    
    /**
     * Set only after initialise succeeds; it gates checkForViolation and makes later loadTables
     * calls reload the column exclusions as well.
     */
    private static boolean init = false;
    /**
     * If loading the exclusions throws, init stays false and the exception is printed and
     * rethrown, so checkForViolation keeps passing everything.
     */
    public void initialise() throws Exception {
        try
        {
            loadExclusionColumns();
            this.props = readConfProps();
            init = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    public static CSRFDetectionUtil getInstance() {
        if (csrfdetection == null) {
            csrfdetection = new CSRFDetectionUtil();
        }
        return csrfdetection;
    }

    /**
     * A null set becomes an empty list, so the list overload loops zero times.
     */
    public void recordDBModification(Set<String> tables, int operation, boolean fromPersistence) throws DataAccessException {
        List tableList;
        if (tables != null) {
            tableList = new ArrayList<>(tables);
        } else {
            tableList = new ArrayList<>();
        }
        recordDBModification(tableList, operation, fromPersistence);
    }
    
    /**
     * Returns false when no rule applies and throws DataAccessException when a GET request writes
     * a table or column that is not excluded. The only place true is set is when the exclusion map
     * is empty, and the containsAll test that follows then fails and throws, so callers see either
     * false or an exception.
     */
    public boolean checkForViolation(PersistenceRequest prequest) throws DataAccessException
    {
        final boolean NO_VIOLATION = false;
        final boolean VIOLATION = true;
        boolean hasViolation = NO_VIOLATION;
        try
        {
            // No thread-local context means there is no HTTP request to judge, so the write is
            // allowed.
            if(MSPThreadLocal.get() != null)
            {                
                // The request is taken from the thread-local map under key "15" and cast; non-GET
                // requests pass below.
                HttpServletRequest mspReq = (HttpServletRequest)   MSPThreadLocal.get().get("15");                
                if(mspReq != null)
                {
                    //get the req method
                    String reqMethod = mspReq.getMethod();
                    if("GET".equals(reqMethod))
                    {
                        // Until initialise runs, excludeCols and fullTableExclList are null; this
                        // guard keeps the removeAll and lookups below from running on them.
                        if(init)
                        {
                            DataObject dobject = null;
                            // /WSAction.do is exempt here, as it is in recordDBModification.
                            if("/WSAction.do".equals(mspReq.getRequestURI()))
                            {
                                return hasViolation;
                            }
                            int operationType = prequest.getOperationType();
                            // Operation types 603 and 604 skip every check.
                            if(operationType != 603 && operationType != 604 )
                            {                                            
                                
                                Set<String> tblNames = prequest.getTableList();
                                // Drops tables that have a '*' entry, then drops any name matching
                                // USERAUDITLOG followed by anything; for example {A,
                                // USERAUDITLOG2} becomes {A}.
                                tblNames.removeAll(fullTableExclList);
                                Pattern pattern = Pattern.compile("USERAUDITLOG.*");
                                tblNames.removeIf(s->pattern.matcher(s).matches());
                                boolean isEmpty = tblNames.isEmpty();
                                if(!isEmpty)//if empty after removing then no more proceed
                                {           
                                    
                                    if(excludeCols.isEmpty())//if empty
                                    {
                                        hasViolation=VIOLATION;
                                    }
                                    //find if it has only excluded tables                            
                                    boolean excAllTbls = excludeCols.keySet().containsAll(tblNames);

                                    if(!excAllTbls)
                                    {
                                        logger.log(Level.SEVERE, "The final exclude tbl list is :{0}", tblNames);
                                        logRequestDetails(mspReq);
                                        throw new DataAccessException("There exists tables which are not configured in exclusion list");
                                    }
                                    else {
                                        // Types 600 and 602 pass once the table check succeeds;
                                        // 601 and other types go on to the column checks.
                                        if(operationType != 602 && operationType != 600)
                                        {                                     
                                            if(operationType == 601)
                                            {
                                                ModifyPersistenceRequest request = (ModifyPersistenceRequest) prequest;
                                                dobject = request.getDataObject();                                                                                     
                                                logger.log(Level.FINEST,"The updquery is:"+request.getUpdateQuery()); 
                                                if(request.getUpdateQuery() != null)
                                                {
                                                    logger.log(Level.INFO, "IN UPDATE Columns that might be affected:{0}", request.getUpdateQuery().getUpdateColumns());
                                                }
                                            }

                                            // If the modify request carried no data object, or the
                                            // type is not 601, the data object held by Operation
                                            // is used.
                                            if(dobject == null)
                                            {
                                                dobject = Operation.getDataObject();
                                            }

                                            // With no data object at all, the update query's
                                            // columns are checked instead. Each column's table
                                            // alias is used as the table name, so it matches
                                            // configured names only when the alias equals the
                                            // table name.
                                            if (dobject == null) 
                                            {
                                                ModifyPersistenceRequest request = (ModifyPersistenceRequest) prequest;                                        
                                                UpdateQuery updQuery = request.getUpdateQuery();
                                                Map<Column,Object> columnObjectMap = updQuery.getUpdateColumns();
                                                Iterator<Column> colItr = columnObjectMap.keySet().iterator();
                                                while(colItr.hasNext())
                                                {
                                                    Column col  = colItr.next();
                                                    String tblName = col.getTableAlias(); //gets the name of the table
                                                    if(!fullTableExclList.contains(tblName))
                                                    {
                                                        List<Integer> exclColumnIndices = excludeCols.get(tblName);
                                                        Integer columnIndex = col.getColumnIndex();
                                                        // A column passes when its index is listed for its
                                                        // table; an unlisted table or index throws.
                                                        if(exclColumnIndices == null || !exclColumnIndices.contains(columnIndex))
                                                        {                                                            
                                                            logRequestDetails(mspReq);
                                                            throw new DataAccessException("Column Not Marked for exclusion: "+col +" in updateQuery"+updQuery);
                                                        }
                                                    }
                                                }
                                                // Every update column passed, so the data-object
                                                // loop below is skipped.
                                                return hasViolation;
                                            }

                                            // Row check: every changed column index must be
                                            // listed. With exclusions [3, 5], a row that changed
                                            // [3] passes, while [3, 4] throws.
                                            Iterator<String> tblIterator = tblNames.iterator();
                                            while(tblIterator.hasNext())
                                            {
                                                String tblName = tblIterator.next();
                                                Iterator<Row> rIterator = dobject.getRows(tblName);
                                                List<Integer> exclColumnIndices = excludeCols.get(tblName);
                                                while(rIterator.hasNext()) {
                                                    Row row = rIterator.next();
                                                    List<Integer> cindices = row.getChangedColumnIndices();
                                                    if(!exclColumnIndices.containsAll(cindices))
                                                    {
                                                        logger.log(Level.FINEST,"Exception in indices for table {0} with exccolumnIndex:{1} and actualcolindex: {2}", new Object[]{tblNames, exclColumnIndices,cindices});                                                        
                                                        logRequestDetails(mspReq);
                                                        throw new DataAccessException("Not all ColumnIndices Not Marked for exclusion: "+cindices+" for table"+tblName+"in DataObject "+dobject);
                                                    }
                                                }//All Rows
                                            }

                                        }
                                        else {
                                            hasViolation=NO_VIOLATION;
                                        }
                                    }

                                }
                                else {
                                   hasViolation=NO_VIOLATION;
                                }
                            }

                            else {      
                                hasViolation=NO_VIOLATION;
                            } 
                        }//end of inner if
                        else {                                                           
                            hasViolation=NO_VIOLATION;
                        }
                    }//end of inner if
                    else {       
                        hasViolation=NO_VIOLATION;
                    }
                }//req null
                else {                    
                    hasViolation=NO_VIOLATION;
                }
                
            }

        }//end of try
        catch (DataAccessException e) {
           // Caught only to be rethrown, so the caller gets the exception and no return value.
           hasViolation=true;
           throw e;
        }
        return hasViolation;
    }

    /**
     * Logs the URI, method and Origin header; the parameters are added only when
     * printRequestParams is exactly "true".
     */
    private void logRequestDetails(HttpServletRequest mspReq) {
        if("true".equals(this.props.getProperty("printRequestParams")))
        {
            logger.log(Level.INFO, "{0},{1},{2},{3}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(),mspReq.getHeader("Origin"),parameterMapToString(mspReq.getParameterMap())});
        }
        else
        {
            logger.log(Level.INFO, "{0},{1},{2},{3}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(),mspReq.getHeader("Origin")});
        }
    }
    
    /**
     * Returns at once under an SCP license or when the global EnableCSRFDetection setting is off.
     */
    public void recordDBModification(List tables, int operation, boolean fromPrePersistence) throws DataAccessException {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        
        if(this.isCSRFEnabled()) //check for gconf 
        {
            boolean handle = false;
            // Boolean.valueOf(null) is false, so a missing prePersistence key means the flag is
            // off.
            Boolean isPrePersistenceEnabled = Boolean.valueOf(this.props.getProperty("prePersistence"));
            // Only one path handles a write: with the flag off, only calls not from
            // pre-persistence are handled, for any operation; with it on, only pre-persistence
            // calls for operations 600, 601 or 602. Mixed combinations are ignored.
            if(!fromPrePersistence && !isPrePersistenceEnabled)
            {
                handle = true;
            }
            else if (fromPrePersistence && isPrePersistenceEnabled)
            {
                handle = (operation == 600 || operation == 601 || operation == 602);
            }
            if ( handle) {           
                HttpServletRequest mspReq = (HttpServletRequest)   MSPThreadLocal.get().get("15");
                boolean isWhitelisted = "true".equals(this.props.getProperty("enable_whitelisting"));
                // Null tables, no request, or the /WSAction.do URI skip the check; only GET
                // requests are examined below.
                if (tables != null && mspReq != null && !"/WSAction.do".equals(mspReq.getRequestURI())) {
                    if ("GET".equals(mspReq.getMethod())) {
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // Lower-cased to match the lower-cased set entries.
                            String tableName = ((String) tables.get(i)).toLowerCase();
                            //check whether the list contains the list or not...if enabled whitelisting else block when contains !
                            if ((isWhitelisted && interestedTables.contains(tableName))
                                || (!isWhitelisted && !interestedTables.contains(tableName))) 
                            {
                                if("true".equals(this.props.getProperty("printRequestParams")))
                                {
                                    logger.log(Level.INFO, "{0},{1},{2},{3},{4}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(),mspReq.getHeader("Origin"),tables,parameterMapToString(mspReq.getParameterMap())});
                                }
                                else
                                {
                                    logger.log(Level.INFO, "{0},{1},{2},{3}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(),mspReq.getHeader("Origin"),tables});
                                }
                                // The stack trace shows which code path made the write.
                                logger.log(Level.SEVERE,"Bread Crumb of CSRF violation", new Exception("Stack trace"));
                                // Throws only in pre-persistence mode. Otherwise the loop keeps
                                // going and logs once for each triggering table.
                                if(isPrePersistenceEnabled)
                                {
                                    throw new DataAccessException("CSRF Vulnerability found. Restricting DB Modification");
                                }                            

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any failure, such as a missing file or an unreadable conf directory, yields a set where all
     * three flags are "false".
     */
    public static synchronized Properties readConfProps() {
        logger.log(Level.INFO, "Reading Configuration for CSRF Detection");
        Properties properties = new Properties();
        FileInputStream fipStream = null;
        try {
            String filePath =new String( SDDataManager.getInstance().getConfDir()) + File.separator + "csrfdetection-conf.properties";
             fipStream = new FileInputStream(filePath);            
             properties.load(fipStream);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while loading configuration properties", ex);
            properties.put("prePersistence", "false");
            properties.put("printRequestParams", "false");
            properties.put("enable_whitelisting", "false");            
        }
        finally
        {
            try
            {
                if(fipStream != null)
                {
                    fipStream.close();
                }
            }
            catch(IOException ex)
            {}
        }
        return properties;
    }
    
    /**
     * Maps a table name, as written in CSRFColumns.txt, to the column indices a GET request may
     * change.
     */
    private static HashMap<String,List<Integer>> excludeCols = null;  
    /**
     * Tables listed with "*", whose every column may change.
     */
    private static HashSet<String> fullTableExclList = null;
    
    /**
     * Each non-'#' line has the form Table.Column, split at the first dot, so "T.a.b" gives column
     * "a.b". An unknown table or column, or a malformed line, throws and stops the load, leaving
     * the maps filled only up to that line. A missing file leaves both maps empty. For example,
     * "Foo.*" adds Foo to fullTableExclList, and "Foo.Bar" adds Bar's index under Foo.
     */
    private static void loadExclusionColumns() throws Exception {
        logger.log(Level.INFO, "Loading Interested Tables & Columns......");
        excludeCols = new HashMap<>();
        fullTableExclList=new HashSet<>();
        BufferedReader br = null;
        try {
            //check the file existence to load the columns
            String path = new String(SDDataManager.getInstance().getConfDir()) + File.separator + "CSRFColumns.txt";
            File file = new File(path);                        
            if(file.exists()) { //check exists
                br = new BufferedReader(new FileReader(file));
                String lineData = br.readLine();
                while (lineData != null) {
                    if (!lineData.startsWith("#")) { // Avoid Comments       
                        lineData.split(".");
                        int idx = lineData.indexOf(".");
                        // A line with no dot, or with the dot as its last character, is rejected.
                        if(idx == -1 || idx == (lineData.length() -1)){
                            throw new Exception("Problem while splitting the linedata:"+lineData);
                        }
                        String tableName = lineData.substring(0,idx);
                        String columnName = lineData.substring(idx+1);
                        logger.log(Level.INFO, "loading table :{0} and column: {1}", new Object[]{tableName, columnName});
                        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                        if(td == null)
                        {
                            throw new Exception("Table with name '"+tableName+"' does not exist");
                        }
                        else
                        {
                            if(columnName.equals("*"))
                            {
                                fullTableExclList.add(tableName);
                                // This read is needed because continue skips the readLine at the
                                // end of the loop; without it the same line would repeat forever.
                                lineData = br.readLine();
                                continue;
                            }
                            else {
                                 ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
                                if(cd == null)
                                {
                                    throw new Exception("Column with name '"+columnName+"' in table '"+tableName+"' does not exist");
                                }
                                else
                                {
                                    // The metadata index is what later comparisons use, against
                                    // Column.getColumnIndex and Row.getChangedColumnIndices.
                                    int columnIndex = cd.index();
                                    List idxSet = excludeCols.get(td.getTableName());
                                    // The list is created for a table's first column; a repeated
                                    // line adds its index again, which leaves contains checks
                                    // unchanged.
                                    if(idxSet == null)
                                    {
                                        idxSet = new ArrayList();
                                        excludeCols.put(tableName, idxSet);
                                    }
                                    idxSet.add(columnIndex);
                                    //anyway having with acutual names as that is the input being passed
                                }
                            }
                        }                                               
                    }
                    lineData = br.readLine();
                }                
            }            
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Error reading file - possible ppm case", ex);
            throw ex;
        }//eof catch
        finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    //do nothing
                }
            }
            // Reached only on success, because the catch rethrows.
            logger.info("loaded excl cols are:"+excludeCols);
            logger.info("loaded excl tables are:"+fullTableExclList);
        
    }
    
    /**
     * Replaces interestedTables every time; after init it also reloads the column exclusions.
     * Errors are logged, not thrown, so if the exclusions fail to load, table reading is skipped
     * and the set stays empty. A missing file also gives an empty set: with whitelisting off,
     * every table then triggers, and with it on, none do.
     */
    public static synchronized void loadTables() {
        interestedTables = new HashSet<>();
        BufferedReader br = null;
        try {
            if (init) {
                loadExclusionColumns();
            }
            logger.log(Level.INFO, "Loading Interested Tables......");
            //check the file existence to load the tables
            String path = new String(SDDataManager.getInstance().getConfDir()) + File.separator + "CSRFTables.txt";
            File file = new File(path);
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String tableName = br.readLine();
                while (tableName != null) {
                    if (!tableName.startsWith("#")) // Avoid Comments
                    {
                        // Stored lower-cased, so matching against written table names ignores
                        // case.
                        interestedTables.add(tableName.toLowerCase());
                    }
                    tableName = br.readLine();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error reading file - possible ppm case", ex);
        }
        finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    //do nothing
                }
            }
    }

    /**
     * Turns each String[] value into readable text, for example {id: [1, 2]} becomes id mapped to
     * "[1, 2]". It expects String keys and String[] values, as servlet parameter maps have.
     */
    public HashMap parameterMapToString(Map parameterMap) { //Print Parameter Map
        HashMap resultMap = new HashMap();
        for (Object entryKey : parameterMap.keySet()) {
            String key = (String) entryKey;
            String[] value = (String[]) parameterMap.get(key);
            resultMap.put(key, Arrays.toString(value));
        }
        return resultMap;
    }

    /**
     * Reads the isEnabled value of the EnableCSRFDetection global setting; any exception is logged
     * and treated as disabled.
     */
    private boolean isCSRFEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EnableCSRFDetection", "isEnabled");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error reading global config value",e);
        }
        return isEnabled;
    }
}
