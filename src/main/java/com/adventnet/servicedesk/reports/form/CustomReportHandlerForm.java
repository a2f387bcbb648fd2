/*
 * Holds the chart choices of the report designer form as unchecked text: each setter stores its
 * value as given and each getter returns it, so a field that was never set reads as null. Fields
 * of every chart kind are kept side by side, and setting one kind's fields leaves the others as
 * they were.
 */
package com.adventnet.servicedesk.reports.form;

/**
 * The chart settings of the report designer form: the chart type (ReportChartTypes.CHART_ID) and, per chart kind
 * (pie, bar, line, time, area), the group, date and count columns (ReportColumnDetails ids as text) and formats.
 * The request parameters of the form fill it through the setters.
 */
public class CustomReportHandlerForm {

    /**
     * Kept as text, not as a number; no check is made that it names a known chart.
     */
    private String chartType;
    /**
     * The pie fields hold what CoreReportDesigner.getChartProperties keys as group_column and
     * data_column.
     */
    private String pieChartGroupColumn;
    private String pieChartDataColumn;
    private String pieChartDataColumnSummary;
    private String pieChartDisplayFormat;
    /**
     * The bar, line, time and area column fields share their names with the keys of
     * CoreReportDesigner.getChartProperties.
     */
    private String barChartBy;
    private String barXGroup1;
    private String barXGroup2;
    private String barYCountColumn;
    /**
     * The line, time and area groups each keep the same four values: group column, date column,
     * the date's format and count column.
     */
    private String lineXGroup;
    private String lineXDate;
    /**
     * Its counterpart among the getChartProperties keys is lineDateFormat, not lineXDateFormat;
     * the time and area formats follow the same pattern.
     */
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

    /**
     * Stores any text unchanged, including null or an empty string.
     */
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getPieChartGroupColumn() {
        return pieChartGroupColumn;
    }

    public void setPieChartGroupColumn(String pieChartGroupColumn) {
        this.pieChartGroupColumn = pieChartGroupColumn;
    }

    public String getPieChartDataColumn() {
        return pieChartDataColumn;
    }

    public void setPieChartDataColumn(String pieChartDataColumn) {
        this.pieChartDataColumn = pieChartDataColumn;
    }

    public String getPieChartDataColumnSummary() {
        return pieChartDataColumnSummary;
    }

    public void setPieChartDataColumnSummary(String pieChartDataColumnSummary) {
        this.pieChartDataColumnSummary = pieChartDataColumnSummary;
    }

    public String getPieChartDisplayFormat() {
        return pieChartDisplayFormat;
    }

    public void setPieChartDisplayFormat(String pieChartDisplayFormat) {
        this.pieChartDisplayFormat = pieChartDisplayFormat;
    }

    public String getBarChartBy() {
        return barChartBy;
    }

    public void setBarChartBy(String barChartBy) {
        this.barChartBy = barChartBy;
    }

    public String getBarXGroup1() {
        return barXGroup1;
    }

    public void setBarXGroup1(String barXGroup1) {
        this.barXGroup1 = barXGroup1;
    }

    public String getBarXGroup2() {
        return barXGroup2;
    }

    public void setBarXGroup2(String barXGroup2) {
        this.barXGroup2 = barXGroup2;
    }

    public String getBarYCountColumn() {
        return barYCountColumn;
    }

    public void setBarYCountColumn(String barYCountColumn) {
        this.barYCountColumn = barYCountColumn;
    }

    public String getLineXGroup() {
        return lineXGroup;
    }

    public void setLineXGroup(String lineXGroup) {
        this.lineXGroup = lineXGroup;
    }

    public String getLineXDate() {
        return lineXDate;
    }

    public void setLineXDate(String lineXDate) {
        this.lineXDate = lineXDate;
    }

    public String getLineXDateFormat() {
        return lineXDateFormat;
    }

    public void setLineXDateFormat(String lineXDateFormat) {
        this.lineXDateFormat = lineXDateFormat;
    }

    public String getLineYCountColumn() {
        return lineYCountColumn;
    }

    public void setLineYCountColumn(String lineYCountColumn) {
        this.lineYCountColumn = lineYCountColumn;
    }

    public String getTimeXGroup() {
        return timeXGroup;
    }

    public void setTimeXGroup(String timeXGroup) {
        this.timeXGroup = timeXGroup;
    }

    public String getTimeXDate() {
        return timeXDate;
    }

    public void setTimeXDate(String timeXDate) {
        this.timeXDate = timeXDate;
    }

    public String getTimeXDateFormat() {
        return timeXDateFormat;
    }

    public void setTimeXDateFormat(String timeXDateFormat) {
        this.timeXDateFormat = timeXDateFormat;
    }

    public String getTimeYCountColumn() {
        return timeYCountColumn;
    }

    public void setTimeYCountColumn(String timeYCountColumn) {
        this.timeYCountColumn = timeYCountColumn;
    }

    public String getAreaXGroup() {
        return areaXGroup;
    }

    public void setAreaXGroup(String areaXGroup) {
        this.areaXGroup = areaXGroup;
    }

    public String getAreaXDate() {
        return areaXDate;
    }

    public void setAreaXDate(String areaXDate) {
        this.areaXDate = areaXDate;
    }

    public String getAreaXDateFormat() {
        return areaXDateFormat;
    }

    public void setAreaXDateFormat(String areaXDateFormat) {
        this.areaXDateFormat = areaXDateFormat;
    }

    public String getAreaYCountColumn() {
        return areaYCountColumn;
    }

    public void setAreaYCountColumn(String areaYCountColumn) {
        this.areaYCountColumn = areaYCountColumn;
    }
}
