/*
 * One column of a report: its id (the key of the report's column map), the name shown in the header (also the base
 * of the report field's name) and the Java type of its values given as a class name, for example
 * "java.lang.String" or "java.util.Date"; the pseudo types "javax.lang.Text" (long text) and "javax.lang.Memory"
 * (a size in bytes) mark values that are shown in their own way.
 */
package com.adventnet.servicedesk.reports.utils;

public class ColumnData {

    public String COLUMN_ID = null;

    public String DISPLAY_NAME = null;

    public String DATA_TYPE = null;

    /** The position of the column in the result set (query reports). */
    public int COLUMN_INDEX = 0;

    /** The column (or API field) name. */
    public String COLUMN_NAME = null;

    /** ReportColumnDetails: the sub-module, display status, mapped sub-module and link URL of the column. */
    public String SMID = null;
    public String DISPLAY_STATUS = null;
    public String MAP2SUBMODULE = null;
    public String URL = null;

    /** API reports: the field holding the value (UDF holder, partial-data holder, group holder) and the lookup. */
    public String udf_holder = null;
    public String partial_field_holder = null;
    public String lookup_entity = null;
    public String lookup_entity_attribute = null;
    public boolean is_partial_field = false;
    public boolean is_multi_select_field = false;
    public boolean is_html_field = false;
    public String client_meta_info_type = null;
    public String group_holder = null;
    public String href = null;
    public String entity_name = null;
    public String display_type = null;
    public String display_conversion_type = null;
}
