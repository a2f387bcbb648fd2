package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.export.JRXmlExporter;

/**
 * Exports a filled report as XML (the JasperReports XML print format).
 */
public class XMLExporter extends JRXmlExporter {
}
