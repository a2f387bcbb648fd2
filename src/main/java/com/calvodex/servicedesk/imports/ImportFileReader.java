package com.calvodex.servicedesk.imports;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads an import file row by row: the first row holds the column headers, each later row one record's cells (as
 * text).
 */
public abstract class ImportFileReader {

    /**
     * The next row's cells, or null after the last row.
     */
    public abstract Vector<String> readRow() throws IOException;

    public abstract void close() throws IOException;
}
