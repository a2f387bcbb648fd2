/*
 * Builds SummarySubReport designs from ColumnData maps keyed by column id, compiles them with
 * JasperReports, fills them from in-memory rows and exports them through ReportUtil's CSV
 * exporter. Rows are maps keyed by the column names, which the filled output shows the design
 * reads as its fields. The server is started first because ReportUtil loads and exports the
 * reports.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A summary sub-report design, built as the report designers build it, compiled, filled and exported. */
public class SummarySubReportTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
    }

    /**
     * Display name equals column name, so the header text and the field key agree.
     */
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
        // The ids handed to addDetails choose the columns and their order, Title then Closed.
        SummarySubReport report = new SummarySubReport("en", columns);
        report.setHeaderText("Open requests");
        report.addParameter("siteid", "java.lang.Long");
        report.addDetails(new ArrayList<>(List.of("1", "2")), 500);
        JasperDesign design = report.getDesign();
        // The design holds one field per added column.
        assertEquals(2, design.getFieldsList().size());

        // compiled to a file and loaded by the program, as its designers do (temp.jasper, getJasperReport)
        java.io.File jasper = java.io.File.createTempFile("summary", ".jasper");
        // The compiled report is saved with JRSaver to a temp .jasper file and loaded back through
        // ReportUtil, covering the file round trip.
        net.sf.jasperreports.engine.util.JRSaver.saveObject(JasperCompileManager.compileReport(design), jasper);
        JasperReport compiled = ReportUtil.getInstance().getJasperReport(jasper.getPath());
        List<Map<String, ?>> rows = new ArrayList<>();
        rows.add(Map.of("Title", "Printer down", "Closed", Boolean.FALSE));
        rows.add(Map.of("Title", "Mail slow", "Closed", Boolean.TRUE));
        // An empty parameter map is passed, so siteid stays unset.
        JasperPrint print = JasperFillManager.fillReport(compiled, new HashMap<>(), new JRMapCollectionDataSource(rows));

        // exported as the program exports a report, into the file a download or mail would carry
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ReportUtil.getInstance().getReportExporter("CSV", output, print).exportReport();
        java.io.File csv = java.io.File.createTempFile("summary", ".csv");
        Files.write(csv.toPath(), output.toByteArray());
        String exported = Files.readString(csv.toPath());
        assertTrue(exported.contains("Open requests"), exported);
        // (?s) lets .* span lines and ,+ allows the empty cells the exporter places between
        // columns; the header must precede both rows, with booleans printed as false and true.
        assertTrue(exported.matches("(?s).*Title,+Closed\\s+Printer down,+false\\s+Mail slow,+true\\s*"), exported);
    }

    @Test
    void objectColumnCompilesAndLinesUpWithItsHeader() throws Exception {
        HashMap<String, ColumnData> columns = new HashMap<>();
        columns.put("1", column("1", "Title", "java.lang.String"));
        columns.put("2", column("2", "Notes", "java.lang.Object"));
        SummarySubReport report = new SummarySubReport("en", columns);
        report.addDetails(new ArrayList<>(List.of("1", "2")), 500);
        JasperDesign design = report.getDesign();

        // the Object column's header cell is as wide as its detail cell
        int headerWidth = design.getPageHeader().getElements()[1].getWidth();
        int detailWidth = ((JRDesignSection) design.getDetailSection()).getBands()[0].getElements()[1].getWidth();
        assertEquals(detailWidth, headerWidth);

        // the Object column is read as text, so the design compiles and the value prints without its tags
        JasperReport compiled = JasperCompileManager.compileReport(design);
        List<Map<String, ?>> rows = new ArrayList<>();
        rows.add(Map.of("Title", "Printer down", "Notes", "<b>toner</b>"));
        JasperPrint print = JasperFillManager.fillReport(compiled, new HashMap<>(), new JRMapCollectionDataSource(rows));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ReportUtil.getInstance().getReportExporter("CSV", output, print).exportReport();
        String exported = output.toString(java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(exported.contains("toner"), exported);
    }
}
