package com.adventnet.servicedesk.reports.utils;

/**
 * A row of QueryReport: a stored summary query with its parameter and header columns.
 */
public class QueryReport {

    public String QUERYID;
    public String QUERY;
    public String PARAMCOLUMN;
    public String ICON_FILE;
    public String HEADERCOLUMN;
    public String TITLE;
}
