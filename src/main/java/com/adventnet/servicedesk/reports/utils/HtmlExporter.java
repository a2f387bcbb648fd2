package com.adventnet.servicedesk.reports.utils;

/**
 * Exports a filled report as HTML (the JasperReports HTML exporter).
 */
public class HtmlExporter extends net.sf.jasperreports.engine.export.HtmlExporter {
}
