package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.util.CSVReader;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a CSV file: cells split on the separator, a cell in quote characters may hold separators, line breaks and
 * doubled quotes. Blank lines may be skipped and cells trimmed.
 */
public class ImportCSVReader extends ImportFileReader {

    private final CSVReader reader;
    private final boolean skipBlankLines;

    public ImportCSVReader(Reader reader, char separator, char quote, boolean skipBlankLines, boolean trimCells) {
        this.reader = new CSVReader(reader, separator, quote, true, trimCells);
        this.skipBlankLines = skipBlankLines;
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
        return reader.getFields(line);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
