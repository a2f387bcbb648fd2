/*
 * Turns a list response's records into a temporary CSV file and returns it as a file response.
 * export picks the columns and the download name, then writes a header row and one row per record
 * through writeLine, with toText flattening each cell. Columns keep insertion order in the
 * LinkedHashSet, so the header and every row line up.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export of a list of records (convenience operation "export") to a CSV file.
 */
public class ExportUtil {

    private ExportUtil() {
    }

    /**
     * Writes the records of the list as CSV, one column per field (the list's fields_required, else the fields of
     * the records) and answers the file. Options (the input's "export" object): "export_type" (only "csv"),
     * "file_name". A reference is written as its name, a list of values joined with ", ".
     */
    public static FileResponse export(APIRequest apiRequest, JSONObject exportJson, ListResponse list) throws Exception {
        // A null export object means CSV; any export_type other than csv (case ignored) fails with
        // 4001.
        String type = exportJson == null ? "csv" : exportJson.optString("export_type", "csv");
        if (!"csv".equalsIgnoreCase(type)) {
            throw new SDPAPIException(4001, "export_type");
        }
        // Data that is not a JSONObject array gives no records, so only the header row is written.
        JSONObject[] records = list.getData() instanceof JSONObject[] ? (JSONObject[]) list.getData() : new JSONObject[0];
        Set<String> columns = new LinkedHashSet<>();
        if (list.getListInfo() != null && list.getListInfo().getRequiredFields() != null) {
            columns.addAll(list.getListInfo().getRequiredFields());
        }
        // Record keys are used only when no required fields are listed; they are merged in
        // first-seen order, so records with keys {a,b} and {b,c} give columns a,b,c.
        if (columns.isEmpty()) {
            for (JSONObject record : records) {
                columns.addAll(record.keySet());
            }
        }
        // Backslashes become slashes and File.getName keeps only the last segment, so
        // "..\\x\\r.csv" becomes "r.csv"; without file_name the entity name is used.
        String fileName = exportJson != null && exportJson.optString("file_name", null) != null
                ? new File(exportJson.getString("file_name").replace('\\', '/')).getName() : apiRequest.entity.getName() + ".csv";
        // "report" becomes "report.csv", while "Data.CSV" is kept as it is.
        if (!fileName.toLowerCase().endsWith(".csv")) {
            fileName = fileName + ".csv";
        }
        // The temporary file is deleted only when the JVM exits, not after the response is sent.
        File file = File.createTempFile("export_", ".csv");
        file.deleteOnExit();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writeLine(writer, new ArrayList<>(columns));
            for (JSONObject record : records) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(toText(record.opt(column)));
                }
                writeLine(writer, values);
            }
        }
        return new FileResponse(file, fileName, "text/csv");
    }

    private static String toText(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // A reference shows the first non-null of name, display_value, value and id; if all
            // are null, its whole JSON text is written.
            for (String key : new String[]{"name", "display_value", "value", "id"}) {
                if (!json.isNull(key)) {
                    return String.valueOf(json.get(key));
                }
            }
            return json.toString();
        }
        if (value instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            for (Object element : (JSONArray) value) {
                parts.add(toText(element));
            }
            return String.join(", ", parts);
        }
        return String.valueOf(value);
    }

    private static void writeLine(Writer writer, List<String> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            String value = values.get(i);
            // A cell starting with =, +, -, @, tab or CR gets a leading apostrophe so spreadsheets
            // do not read it as a formula, unless it is a plain number: "-12.5" stays, "=SUM(A1)"
            // becomes "'=SUM(A1)".
            if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0 && !value.matches("[-+]?\\d+(\\.\\d+)?")) {
                value = "'" + value;
            }
            // The value is wrapped in quotes and its inner quotes are doubled, so a"b,c becomes
            // "a""b,c".
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            writer.write(value);
        }
        // Every row, the header included, ends with CRLF.
        writer.write("\r\n");
    }
}
