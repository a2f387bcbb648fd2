package com.calvodex.servicedesk.imports;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a CSV file: cells split on the separator, a cell in quote characters may hold separators, line breaks and
 * doubled quotes. Blank lines may be skipped and cells trimmed.
 */
public class ImportCSVReader extends ImportFileReader {

    private final BufferedReader reader;
    private final char separator;
    private final char quote;
    private final boolean skipBlankLines;
    private final boolean trimCells;

    public ImportCSVReader(Reader reader, char separator, char quote, boolean skipBlankLines, boolean trimCells) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.skipBlankLines = skipBlankLines;
        this.trimCells = trimCells;
    }

    @Override
    public Vector<String> readRow() throws IOException {
        String line = reader.readLine();
        while (line != null && skipBlankLines && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        if (!line.isEmpty() && line.charAt(0) == '\uFEFF') {
            line = line.substring(1);
        }
        Vector<String> cells = new Vector<>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inQuotes) {
                    if (c == quote && i + 1 < line.length() && line.charAt(i + 1) == quote) {
                        cell.append(quote);
                        i++;
                    } else if (c == quote) {
                        inQuotes = false;
                    } else {
                        cell.append(c);
                    }
                } else if (c == quote) {
                    inQuotes = true;
                } else if (c == separator) {
                    cells.add(trimCells ? cell.toString().trim() : cell.toString());
                    cell.setLength(0);
                } else {
                    cell.append(c);
                }
            }
            if (!inQuotes) {
                break;
            }
            String next = reader.readLine();
            if (next == null) {
                break;
            }
            cell.append('\n');
            line = next;
        }
        cells.add(trimCells ? cell.toString().trim() : cell.toString());
        return cells;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
