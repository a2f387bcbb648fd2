package com.calvodex.servicedesk.reports.utils;

/**
 * The report types, by CustomReport_Details.REPORTTYPE_ID and by the name the report designer stores as the
 * user property "<userId>_reportType".
 */
public enum ReportType {

    TABULAR_REPORT(1L, "Tabular Reports"),
    QUERY_REPORT(2L, "Query Reports"),
    MATRIX_REPORT(3L, "Matrix Reports"),
    ADVANCED_MATRIX_REPORT(4L, "Advanced Matrix Report"),
    SUMMARY_REPORT(5L, "Summary Reports"),
    AUDIT_REPORT(6L, "Audit Reports"),
    CI_HISTORY_REPORT(7L, "CI History Reports"),
    REQUEST_METRICS_REPORT(8L, "Request Metrics Report");

    private final Long typeId;
    private final String typeName;

    ReportType(Long typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    /**
     * The type of the stored name (ignoring case), or null for null or an unknown name.
     */
    public static ReportType get(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (ReportType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type of the REPORTTYPE_ID, or null for null or an unknown id.
     */
    public static ReportType get(Long typeId) {
        if (typeId == null) {
            return null;
        }
        for (ReportType type : values()) {
            if (type.typeId.equals(typeId)) {
                return type;
            }
        }
        return null;
    }
}
