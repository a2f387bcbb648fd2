package com.calvodex.servicedesk.startup;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.SchedulerBean;
import com.calvodex.externalcache.ExternalCacheServerStartUp;
import com.calvodex.mdh.IncorrectUVHValuesChecker;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHQueryInterceptor;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigratorUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;
import com.calvodex.servicedesk.utils.CSRFQueryInterceptor;

/**
 * Runs what the program expects at server start: installs the application's cache repository,
 * loads the v3 entity registry (so that Entity.isInitialized() holds), loads the licence state,
 * scopes every query of the persistence layer to the current portal (MDHQueryInterceptor),
 * loads the CSRF exclusion lists and shows every write to CSRFDetectionUtil (CSRFQueryInterceptor),
 * reports the key-sequence state, starts the cache server, schedules the migration of the reports of the modules
 * not yet on the API (APIReportMigrator, with those modules per help desk) and starts the task engine; at shutdown it
 * stops the task engine and the cache server.
 * A registry that cannot be loaded is logged; the API then answers 12000.
 */
public class SDStartupListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(SDStartupListener.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        CacheManager.setCacheRepository(new SDPCacheRepositoryImpl());
        try {
            Entity.initialize();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The v3 entity registry could not be loaded", e);
        }
        try {
            MDHThreadLocal.setHelpdeskId(1L);
            MDHLicense.getInstance();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "The licence state could not be loaded", e);
        } finally {
            MDHThreadLocal.remove();
        }
        DataAccess.registerQueryInterceptor(new MDHQueryInterceptor());
        try {
            CSRFDetectionUtil.getInstance().initialise();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The CSRF exclusion list could not be loaded", e);
        }
        DataAccess.registerQueryInterceptor(new CSRFQueryInterceptor());
        IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true);
        ExternalCacheServerStartUp.startRedisServer();
        scheduleReportMigration();
        SchedulerBean.getInstance().start();
    }

    /**
     * Schedules the migration of the reports of the modules not yet on the API (APIReportMigrator, due at once, with
     * those modules per help desk), replacing an earlier such schedule; nothing when every module is on the API.
     */
    public static void scheduleReportMigration() {
        try {
            MDHThreadLocal.setHelpdeskId(1L);
            HashMap<Long, List<Long>> modules = APIReportMigratorUtil.getInstance().getModuleIdToBeMigrated();
            DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "APIReportMigration", QueryConstants.EQUAL));
            if (!modules.isEmpty()) {
                DataObject schedule = new WritableDataObject();
                Row scheduleRow = new Row("Schedule");
                scheduleRow.set("SCHEDULE_NAME", "APIReportMigration");
                schedule.addRow(scheduleRow);
                SchedulerBean.getInstance().createSchedule(schedule);
                DataObject taskInput = new WritableDataObject();
                taskInput.addRow(new Row("Task_Input"));
                SchedulerBean.getInstance().scheduleTask("APIReportMigration", "APIReportMigratorTemplate", taskInput, modules);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The report migration could not be scheduled", e);
        } finally {
            MDHThreadLocal.remove();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        SchedulerBean.getInstance().stop();
        ExternalCacheServerStartUp.stopRedisServer();
    }
}
