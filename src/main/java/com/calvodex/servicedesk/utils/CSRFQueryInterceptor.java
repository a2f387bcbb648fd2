package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.QueryInterceptor;

/**
 * The persistence interceptor that CSRFDetectionUtil is written for: every write through DataAccess
 * is shown to checkForViolation before it runs, and recorded with recordDBModification both as a
 * pre-persistence call and as a plain one (the csrfdetection-conf.properties "prePersistence" flag
 * makes CSRFDetectionUtil handle exactly one of them). Reads and write criteria are left alone.
 * Registered at start by SDStartupListener.
 */
public class CSRFQueryInterceptor implements QueryInterceptor {

    @Override
    public void interceptSelect(SelectQuery query) {
    }

    @Override
    public Criteria getWriteCriteria(String tableName) {
        return null;
    }

    @Override
    public void interceptWrite(PersistenceRequest request) throws DataAccessException {
        CSRFDetectionUtil csrfDetection = CSRFDetectionUtil.getInstance();
        // checkForViolation removes excluded tables from the request's own list: record the full list
        List<String> tables = new ArrayList<>(request.getTableList());
        csrfDetection.checkForViolation(request);
        csrfDetection.recordDBModification(tables, request.getOperationType(), true);
        csrfDetection.recordDBModification(tables, request.getOperationType(), false);
    }
}
