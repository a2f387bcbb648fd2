package com.calvodex.mdh;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.QueryInterceptor;

/**
 * The persistence interceptor that MDHSettings.updateHelpdeskCriteria(SelectQuery, boolean isCalledViaInterceptor)
 * is written for: every read through DataAccess gets the current portal's criteria, and every UpdateQuery and
 * DeleteQuery gets the table's portal criteria (updateHelpdeskCriteria(table, allowCommonData)): like a read, a write
 * reaches the current portal's rows and the rows shared by all portals, except while a portal is being deleted,
 * when it reaches that portal's rows alone (its deletion empties every portal table). MDHSettings decides whether
 * anything is added (MDH setup or a portal being created or deleted, asset build, common tables); writes also keep
 * the skips of the select path: none when the ESM check is switched off for the thread, or without a current portal.
 * Reads that the scoping code itself makes pass through unscoped. Registered at start by SDStartupListener.
 */
public class MDHQueryInterceptor implements QueryInterceptor {

    private static final ThreadLocal<Boolean> SCOPING = new ThreadLocal<>();

    @Override
    public void interceptSelect(SelectQuery query) throws DataAccessException {
        if (SCOPING.get() != null) {
            return;
        }
        SCOPING.set(Boolean.TRUE);
        try {
            MDHSettings.getInstance().updateHelpdeskCriteria(query, true);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            SCOPING.remove();
        }
    }

    @Override
    public Criteria getWriteCriteria(String tableName) throws DataAccessException {
        if (SCOPING.get() != null || Boolean.TRUE.equals(MDHThreadLocal.getCanSkipEsmCheck())
                || (MDHThreadLocal.getHelpdesk() == null && !MDHThreadLocal.isOnlyCommonDataToBeFetched())) {
            return null;
        }
        SCOPING.set(Boolean.TRUE);
        try {
            MDHSettings settings = MDHSettings.getInstance();
            return settings.updateHelpdeskCriteria(tableName, !settings.isHelpDeskDeletionInProcess());
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            SCOPING.remove();
        }
    }
}
