package com.adventnet.servicedesk.reports.utils;

/**
 * A row of SubQueryReport: a sub-query of a QueryReport with its mapping, grouping and ordering.
 */
public class SubQueryReport {

    public String SUBQUERYID;
    public String QUERYID;
    public String QUERY;
    public String MAP2;
    public String TITLE;
    public String GROUPBY;
    public String ORDERBY;
}
