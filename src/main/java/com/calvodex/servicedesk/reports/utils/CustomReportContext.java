package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.SimpleReportContext;

/**
 * The report context handed to a report export; its parameters (for example "isReportGeneration") tell the
 * report's expressions how it is being run.
 */
public class CustomReportContext extends SimpleReportContext {
}
