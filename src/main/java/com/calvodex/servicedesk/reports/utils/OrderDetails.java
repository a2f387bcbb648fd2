package com.calvodex.servicedesk.reports.utils;

/**
 * One sort column of a report: the column (an id, or an API field name) and the direction.
 */
public class OrderDetails {

    private final Object columnId;
    private final Boolean ascending;

    public OrderDetails(Object columnId, Boolean ascending) {
        this.columnId = columnId;
        this.ascending = ascending;
    }

    public Object getColumnId() {
        return columnId;
    }

    public Boolean isAscending() {
        return ascending;
    }
}
