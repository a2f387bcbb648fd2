/*
 * Persistence of the application's resources for the current helpdesk (the same reads and writes
 * as DataAccessUtil, plus table drops and alterations and the transaction manager), and the
 * per-user resources around them: locale, message bundle, time zone and the working directory.
 * Data calls are handed to the persistence framework (DataAccess) as they are.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.taskengine.SchedulerBean;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

public class ResourcesUtil {

    /**
     * Base name of the application's message bundle on the class path.
     */
    private static final String BUNDLE_NAME = "ServiceDeskResources";

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    protected ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The directory the server runs in; files written relative to it must stay under it.
     */
    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /**
     * Rows of one table matching the criteria; a null criteria gives every row.
     */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Rows of a helpdesk's own tables (those with a HELPDESKID column) added without one belong to the current
     * helpdesk, as the code's reads of "HELPDESKID is not null" rows expect; in ESM scope (the ESM directory, or
     * a mail operation marked esm_mail_operation) they stay null.
     */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null && !MDHThreadLocal.isESMDirectory() && MDHThreadLocal.getAdditionalInfo("esm_mail_operation") == null) {
            for (String tableName : dataObject.getTableNames()) {
                for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext(); ) {
                    Row row = (Row) rows.next();
                    if (row.getColumns().contains("HELPDESKID") && row.get("HELPDESKID") == null) {
                        row.set("HELPDESKID", helpdeskId);
                    }
                }
            }
        }
        return DataAccess.add(dataObject);
    }

    /**
     * Writes the pending changes of the data object: updated rows, and rows added or deleted on
     * it as well. The returned object carries the generated keys.
     */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery updateQuery) throws DataAccessException {
        return DataAccess.update(updateQuery);
    }

    /**
     * Deletes the rows of the criteria column's table that match it.
     */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public void alterTable(AlterTableQueryImpl alterQuery) throws DataAccessException {
        DataAccess.alterTable(alterQuery);
    }

    /**
     * Drops the table and forgets its metadata.
     */
    public void dropTable(String tableName) throws DataAccessException {
        DataAccess.dropTable(tableName);
    }

    /**
     * The transaction manager of the persistence; every data call made on this thread between
     * begin and commit or rollback shares one transaction.
     */
    public TransactionManager getUserTransaction() {
        return DataAccess.getTransactionManager();
    }

    /**
     * The locale of the current request when the user is the one being served, else the server's
     * default locale; no per-user locale is stored.
     */
    public Locale getLocale(Long userId) {
        Locale requestLocale = MDHThreadLocal.getLocale();
        if (requestLocale != null && userId != null && userId.equals(MDHThreadLocal.getUserId())) {
            return requestLocale;
        }
        return Locale.getDefault();
    }

    public Locale getLocale(HttpServletRequest request) {
        return request.getLocale();
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return getResourceBundle(getLocale(request));
    }

    /**
     * Time zone id of the user; no per-user time zone is stored, so every user has the server's.
     */
    public String getUserTimeZone(Long userId) {
        return TimeZone.getDefault().getID();
    }

    /**
     * The view manager that runs a select query and hands back its rows as a table model.
     */
    public com.adventnet.customview.CustomViewManager getCustomViewManager() {
        return new com.adventnet.customview.CustomViewManager();
    }

    /**
     * The "TABLE.COLUMN" names of text-area columns whose values are escaped in reports. None is
     * configured, so the list is empty.
     */
    public ArrayList getEscapeColumns() {
        return new ArrayList();
    }

    /**
     * The task engine's scheduler for the module's tasks; one scheduler serves every module.
     */
    public Scheduler getTaskEngine(String moduleName) {
        return SchedulerBean.getInstance();
    }
}
