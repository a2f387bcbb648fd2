/*
 * The constructor does all the reading: it keeps every zip entry under "xl/" in memory, builds the
 * shared-string list and the relationship-id map, finds the part of the sheet asked for, and turns
 * that part's rows into the rows list. readRow then hands those rows out in order, and close drops
 * them. Any failure other than an ExcelException is reported as INVALID_FORMAT.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.iam.security.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one sheet (0-based) of an Excel workbook in the Office Open XML format (.xlsx): the cells of each row as
 * text, shared and inline strings resolved, missing cells as "". The older binary format (.xls) is not understood
 * and gives ExcelException 5002.
 */
public class ExcelReader extends ImportFileReader {

    /**
     * Filled once by the constructor. next is the index of the row that readRow returns next.
     */
    private final List<Vector<String>> rows = new ArrayList<>();
    private int next = 0;

    public ExcelReader(InputStream in, int sheetNo) throws ExcelException, IOException {
        // Each kept entry's bytes are read to the end of that entry and keyed by its full name,
        // such as "xl/workbook.xml".
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().startsWith("xl/")) {
                    parts.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        // An archive that has no workbook part is rejected here, before any XML is parsed.
        if (!parts.containsKey("xl/workbook.xml")) {
            throw new ExcelException("Not an .xlsx workbook", ExcelException.INVALID_FORMAT);
        }
        try {
            // Kept in document order, so a cell of type "s" whose value is 3 resolves to the
            // fourth si item.
            List<String> sharedStrings = new ArrayList<>();
            if (parts.containsKey("xl/sharedStrings.xml")) {
                NodeList items = parse(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
                for (int i = 0; i < items.getLength(); i++) {
                    sharedStrings.add(text((Element) items.item(i)));
                }
            }
            // Maps relationship ids to targets, for example "rId1" to "worksheets/sheet1.xml".
            Map<String, String> targets = new HashMap<>();
            if (parts.containsKey("xl/_rels/workbook.xml.rels")) {
                NodeList relations = parse(parts.get("xl/_rels/workbook.xml.rels")).getElementsByTagName("Relationship");
                for (int i = 0; i < relations.getLength(); i++) {
                    Element relation = (Element) relations.item(i);
                    targets.put(relation.getAttribute("Id"), relation.getAttribute("Target"));
                }
            }
            NodeList sheets = parse(parts.get("xl/workbook.xml")).getElementsByTagName("sheet");
            // The index is 0-based over the workbook's sheet elements. With two sheets, sheetNo 2
            // gives 5001.
            if (sheetNo < 0 || sheetNo >= sheets.getLength()) {
                throw new ExcelException("No sheet " + sheetNo, ExcelException.INVALID_SHEET);
            }
            String target = targets.get(((Element) sheets.item(sheetNo)).getAttribute("r:id"));
            // A relative target such as "worksheets/sheet2.xml" becomes
            // "xl/worksheets/sheet2.xml", and a leading slash is stripped. With no relationship,
            // the part is guessed from the position, so sheetNo 0 gives
            // "xl/worksheets/sheet1.xml".
            String sheetPart = target == null ? "xl/worksheets/sheet" + (sheetNo + 1) + ".xml"
                    : target.startsWith("/") ? target.substring(1) : "xl/" + target;
            // A target that is not in the archive counts as a missing sheet (5001), not as a
            // format error.
            if (!parts.containsKey(sheetPart)) {
                throw new ExcelException("No sheet " + sheetNo, ExcelException.INVALID_SHEET);
            }
            readSheet(parse(parts.get(sheetPart)), sharedStrings);
        } catch (ExcelException e) {
            // Rethrown as it is, so that the generic catch below does not turn a 5001 into a 5002.
            throw e;
        } catch (Exception e) {
            throw new ExcelException("Unreadable workbook: " + e.getMessage(), ExcelException.INVALID_FORMAT);
        }
    }

    private void readSheet(Document sheet, List<String> sharedStrings) {
        // Each row element becomes one Vector, and a row with no cells becomes an empty Vector.
        // The row's own "r" number is ignored, so rows that the sheet leaves out do not appear.
        NodeList rowNodes = sheet.getElementsByTagName("row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            Vector<String> row = new Vector<>();
            NodeList cells = ((Element) rowNodes.item(i)).getElementsByTagName("c");
            for (int j = 0; j < cells.getLength(); j++) {
                Element cell = (Element) cells.item(j);
                // Cells before the referenced column are padded with "": cells A1 and C1 give
                // ["a", "", "c"]. A cell without a reference takes the next slot. A reference to a
                // column already filled gets no padding, and its value is simply appended.
                int column = columnIndex(cell.getAttribute("r"), row.size());
                while (row.size() < column) {
                    row.add("");
                }
                String type = cell.getAttribute("t");
                NodeList values = cell.getElementsByTagName("v");
                // A cell with no v element is "". For type "s" that empty value fails parseInt,
                // which the constructor reports as 5002.
                String value = values.getLength() > 0 ? values.item(0).getTextContent() : "";
                if ("s".equals(type)) {
                    value = sharedStrings.get(Integer.parseInt(value.trim()));
                } else if ("inlineStr".equals(type)) {
                    value = text(cell);
                } else if ("b".equals(type)) {
                    // A boolean cell is stored as 1 or 0. Values of any other type keep the raw v
                    // text.
                    value = "1".equals(value) ? "true" : "false";
                }
                row.add(value);
            }
            rows.add(row);
        }
    }

    /** The 0-based column of a cell reference such as "C7"; the given default when there is none. */
    private static int columnIndex(String reference, int defaultIndex) {
        int column = 0;
        int i = 0;
        while (i < reference.length() && Character.isLetter(reference.charAt(i))) {
            // Letters are read as base-26 digits from A=1: "C7" gives 3 - 1 = 2, and "AA1" gives
            // 1*26 + 1 - 1 = 26. A reference that starts with a digit, or is empty, returns the
            // default.
            column = column * 26 + (Character.toUpperCase(reference.charAt(i)) - 'A' + 1);
            i++;
        }
        return i == 0 ? defaultIndex : column - 1;
    }

    /** The text runs (t elements) of a string item, joined. */
    private static String text(Element item) {
        StringBuilder text = new StringBuilder();
        NodeList runs = item.getElementsByTagName("t");
        for (int i = 0; i < runs.getLength(); i++) {
            // t elements whose parent is an rPh element are left out of the joined text.
            if (!"rPh".equals(runs.item(i).getParentNode().getNodeName())) {
                text.append(runs.item(i).getTextContent());
            }
        }
        return text.toString();
    }

    private static Document parse(byte[] xml) throws Exception {
        return SecurityUtil.getDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    @Override
    public Vector<String> readRow() {
        // Each call moves next on by one, so a row is returned only once.
        return next < rows.size() ? rows.get(next++) : null;
    }

    @Override
    public void close() {
        // next is not reset here, so once rows are cleared, readRow returns null.
        rows.clear();
    }
}
