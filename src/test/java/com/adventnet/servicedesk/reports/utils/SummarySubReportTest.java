package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R-S1: a summary sub-report design, built as the report designers build it, compiled and filled by Jasper. */
public class SummarySubReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
    }

    private static ColumnData column(String id, String name, String type) {
        ColumnData column = new ColumnData();
        column.COLUMN_ID = id;
        column.COLUMN_NAME = name;
        column.DISPLAY_NAME = name;
        column.DATA_TYPE = type;
        return column;
    }

    @Test
    void designCompilesAndPrintsEachColumn() throws Exception {
        HashMap<String, ColumnData> columns = new HashMap<>();
        columns.put("1", column("1", "Title", "java.lang.String"));
        columns.put("2", column("2", "Closed", "java.lang.Boolean"));
        SummarySubReport report = new SummarySubReport("en", columns);
        report.setHeaderText("Open requests");
        report.addParameter("siteid", "java.lang.Long");
        report.addDetails(new ArrayList<>(List.of("1", "2")), 500);
        JasperDesign design = report.getDesign();
        assertEquals(2, design.getFieldsList().size());

        // compiled to a file and loaded by the program, as its designers do (temp.jasper, getJasperReport)
        java.io.File jasper = java.io.File.createTempFile("summary", ".jasper");
        net.sf.jasperreports.engine.util.JRSaver.saveObject(JasperCompileManager.compileReport(design), jasper);
        JasperReport compiled = ReportUtil.getInstance().getJasperReport(jasper.getPath());
        List<Map<String, ?>> rows = new ArrayList<>();
        rows.add(Map.of("Title", "Printer down", "Closed", Boolean.FALSE));
        rows.add(Map.of("Title", "Mail slow", "Closed", Boolean.TRUE));
        JasperPrint print = JasperFillManager.fillReport(compiled, new HashMap<>(), new JRMapCollectionDataSource(rows));
        StringBuilder text = new StringBuilder();
        for (JRPrintPage page : print.getPages()) {
            for (JRPrintElement element : page.getElements()) {
                if (element instanceof JRPrintText) {
                    text.append(((JRPrintText) element).getFullText()).append('|');
                }
            }
        }
        String printed = text.toString();
        assertTrue(printed.contains("Open requests"), printed);
        assertTrue(printed.contains("Title|") && printed.contains("Closed|"), printed);
        assertTrue(printed.contains("Printer down|false|"), printed);
        assertTrue(printed.contains("Mail slow|true|"), printed);
    }
}
