package com.calvodex.servicedesk.reports.apifw.utils;

/**
 * One filter of an API report: the API field name, the condition name (for example "is", "is not",
 * "contains"), the value (a scalar, or a JSONArray of values) and how it is joined to the next filter.
 */
public class CriteriaDetails {

    public String columnName;
    public String criteriaName;
    public String matchType;
    public Object value;
}
