package com.adventnet.servicedesk.reports.form;

/**
 * The chart settings of the report designer form: the chart type (ReportChartTypes.CHART_ID) and, per chart kind
 * (pie, bar, line, time, area), the group, date and count columns (ReportColumnDetails ids as text) and formats.
 * The request parameters of the form fill it through the setters.
 */
public class CustomReportHandlerForm {

    private String chartType;
    private String pieChartGroupColumn;
    private String pieChartDataColumn;
    private String pieChartDataColumnSummary;
    private String pieChartDisplayFormat;
    private String barChartBy;
    private String barXGroup1;
    private String barXGroup2;
    private String barYCountColumn;
    private String lineXGroup;
    private String lineXDate;
    private String lineXDateFormat;
    private String lineYCountColumn;
    private String timeXGroup;
    private String timeXDate;
    private String timeXDateFormat;
    private String timeYCountColumn;
    private String areaXGroup;
    private String areaXDate;
    private String areaXDateFormat;
    private String areaYCountColumn;

    public String getChartType() {
        return chartType;
    }

    public String getPieChartGroupColumn() {
        return pieChartGroupColumn;
    }

    public String getPieChartDataColumn() {
        return pieChartDataColumn;
    }

    public String getPieChartDataColumnSummary() {
        return pieChartDataColumnSummary;
    }

    public String getPieChartDisplayFormat() {
        return pieChartDisplayFormat;
    }

    public String getBarChartBy() {
        return barChartBy;
    }

    public String getBarXGroup1() {
        return barXGroup1;
    }

    public String getBarXGroup2() {
        return barXGroup2;
    }

    public String getBarYCountColumn() {
        return barYCountColumn;
    }

    public String getLineXGroup() {
        return lineXGroup;
    }

    public String getLineXDate() {
        return lineXDate;
    }

    public String getLineXDateFormat() {
        return lineXDateFormat;
    }

    public String getLineYCountColumn() {
        return lineYCountColumn;
    }

    public String getTimeXGroup() {
        return timeXGroup;
    }

    public String getTimeXDate() {
        return timeXDate;
    }

    public String getTimeXDateFormat() {
        return timeXDateFormat;
    }

    public String getTimeYCountColumn() {
        return timeYCountColumn;
    }

    public String getAreaXGroup() {
        return areaXGroup;
    }

    public String getAreaXDate() {
        return areaXDate;
    }

    public String getAreaXDateFormat() {
        return areaXDateFormat;
    }

    public String getAreaYCountColumn() {
        return areaYCountColumn;
    }
}
