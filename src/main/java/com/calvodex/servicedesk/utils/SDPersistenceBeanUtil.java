/*
 * Persistence handles that work across all helpdesks: reads and writes through them skip the
 * portal scoping of the current thread (MDHThreadLocal's ESM check is switched off for the call
 * and restored after it), so rows of every portal and the shared rows are reached. The three
 * handles differ only in what their callers use them for: reading, writing with the usual change
 * notification, and writing where the caller refreshes its own caches afterwards; each write here
 * invalidates the cached entries of the written tables.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;

public class SDPersistenceBeanUtil {

    public static final Persistence ALL_PORTAL_READONLY_PERSISTENCE = new AllPortalPersistence();

    public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = new AllPortalPersistence();

    public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new AllPortalPersistence();

    private SDPersistenceBeanUtil() {
    }

    private interface DataCall<T> {
        T call() throws DataAccessException;
    }

    /**
     * Runs the call with the portal scoping switched off for this thread.
     */
    private static <T> T unscoped(DataCall<T> dataCall) throws DataAccessException {
        Boolean canSkipEsmCheck = MDHThreadLocal.getCanSkipEsmCheck();
        MDHThreadLocal.setCanSkipEsmCheck(Boolean.TRUE);
        try {
            return dataCall.call();
        } finally {
            MDHThreadLocal.setCanSkipEsmCheck(canSkipEsmCheck);
        }
    }

    private static class AllPortalPersistence implements Persistence {

        @Override
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            return unscoped(() -> DataAccess.get(tableName, criteria));
        }

        @Override
        public DataObject get(SelectQuery query) throws DataAccessException {
            return unscoped(() -> DataAccess.get(query));
        }

        @Override
        public DataObject constructDataObject() throws DataAccessException {
            return new WritableDataObject();
        }

        @Override
        public DataObject add(DataObject dataObject) throws DataAccessException {
            return unscoped(() -> DataAccess.add(dataObject));
        }

        @Override
        public DataObject update(DataObject dataObject) throws DataAccessException {
            return unscoped(() -> DataAccess.update(dataObject));
        }

        @Override
        public int update(UpdateQuery updateQuery) throws DataAccessException {
            return unscoped(() -> DataAccess.update(updateQuery));
        }

        @Override
        public int delete(Criteria criteria) throws DataAccessException {
            return unscoped(() -> DataAccess.delete(criteria));
        }

        @Override
        public int delete(DeleteQuery deleteQuery) throws DataAccessException {
            return unscoped(() -> DataAccess.delete(deleteQuery));
        }

        @Override
        public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
            return unscoped(() -> DataAccess.getForPersonality(personalityName, criteria));
        }
    }
}
