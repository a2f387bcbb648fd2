package com.adventnet.servicedesk.reports.utils;

/**
 * One filter of a legacy report: the column (ReportColumnDetails.COLUMN_ID), the criteria id and name
 * (ReportCriteria, for example "24" "less or equal"), the value as text and how it is joined to the next
 * filter ("and" / "or").
 */
public class CriteriaDetails {

    public Long columnID;
    public String criteriaID;
    public String criteriaName;
    public String value;
    public String matchType;
}
