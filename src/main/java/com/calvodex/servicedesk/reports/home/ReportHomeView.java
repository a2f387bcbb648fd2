package com.calvodex.servicedesk.reports.home;

import java.io.Serializable;

/**
 * One report as listed on the reports home page, with what the user may do with it.
 */
public class ReportHomeView implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long report_id;
    public int report_type_id;
    public String report_name;
    public String report_desc;
    public String report_folder;
    public Boolean report_priviledge;
    public String owner;
    public boolean isAPISupported;
    public boolean canEdit;
    public boolean canView;
    public boolean candelete;
}
