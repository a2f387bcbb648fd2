package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The system log (ErrorLog): what failed or happened in a module, with its probable cause, the entry's type and the
 * action taken, time-stamped and kept per helpdesk.
 */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    private ErrorLogUtil() {
    }

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the entry for the current user. A failure to write is logged, not thrown: the system log never
     * fails the operation it records.
     */
    public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int action) {
        try {
            populateSystemLogRetID(module, subModule, message, probableCause, type, action);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(ErrorLogUtil.class.getName()).log(java.util.logging.Level.WARNING, "System log entry not written", e);
        }
    }

    /**
     * Writes the entry for the current user and returns its id (ErrorLog.ERRORLOGID).
     */
    public long populateSystemLogRetID(String module, String subModule, String message, String probableCause, int type, int action) throws Exception {
        return populateSystemLogRetID(module, subModule, message, probableCause, type, action, MDHThreadLocal.getUserId());
    }

    public long populateSystemLogRetID(String module, String subModule, String message, String probableCause, int type, int action, Long ownerId) throws Exception {
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", module);
        row.set("SUBERRORMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("PROBABLECAUSE", probableCause);
        row.set("TYPE", String.valueOf(type));
        row.set("ACTION", String.valueOf(action));
        row.set("OWNERID", ownerId);
        row.set("OCCURREDTIME", System.currentTimeMillis());
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject errorLog = DataAccessUtil.getInstance().constructDataObject();
        errorLog.addRow(row);
        errorLog = DataAccessUtil.getInstance().add(errorLog);
        return (Long) errorLog.getFirstValue("ErrorLog", "ERRORLOGID");
    }
}
