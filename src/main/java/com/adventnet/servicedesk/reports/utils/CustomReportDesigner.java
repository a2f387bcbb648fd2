package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Set;

/**
 * The report designer's query helpers for users whose access is limited to their sites.
 */
public class CustomReportDesigner extends CoreReportDesigner {

    /**
     * Limits the query to the rows of the table (by its alias) whose SITEID is one of the user's sites; a user
     * with no site sees no row.
     */
    public void addSiteCriteria(SelectQuery query, Object request, Long userId, String tableName, String tableAlias, boolean isCIHistory) throws Exception {
        Set<Long> sites = ServiceDeskUtil.getInstance().getUserSites(userId, "Request").keySet();
        Criteria siteCriteria = sites.isEmpty()
                ? new Criteria(Column.getColumn(tableAlias, "SITEID"), -1L, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn(tableAlias, "SITEID"), sites.toArray(new Long[0]), QueryConstants.IN);
        query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
    }
}
