package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a CSV text line by line (a quoted field may span lines). getAllFieldsInLine gives the fields of the
 * next line and throws EOFException at the end of the text.
 */
public class CSVReader {

    private final BufferedReader reader;
    private final char separator;
    private final char quote;
    private final boolean allowMultiLineFields;
    private final boolean trimFields;

    public CSVReader(Reader reader, char separator, char quote, boolean allowMultiLineFields, boolean trimFields) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.allowMultiLineFields = allowMultiLineFields;
        this.trimFields = trimFields;
    }

    public Vector getAllFieldsInLine() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException();
        }
        return getFields(line);
    }

    /**
     * The next line of the text, or null at its end.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * The fields of a line read from this text; a quoted field left open there goes on over the
     * next lines when multi-line fields are allowed.
     */
    public Vector<String> getFields(String line) throws IOException {
        Vector<String> fields = new Vector<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        while (true) {
            for (int index = 0; index < line.length(); index++) {
                char ch = line.charAt(index);
                if (inQuotes) {
                    if (ch == quote) {
                        if (index + 1 < line.length() && line.charAt(index + 1) == quote) {
                            field.append(quote);
                            index++;
                        } else {
                            inQuotes = false;
                        }
                    } else {
                        field.append(ch);
                    }
                } else if (ch == quote) {
                    inQuotes = true;
                } else if (ch == separator) {
                    fields.add(finish(field));
                    field.setLength(0);
                } else {
                    field.append(ch);
                }
            }
            if (inQuotes && allowMultiLineFields) {
                String next = reader.readLine();
                if (next != null) {
                    field.append('\n');
                    line = next;
                    continue;
                }
            }
            break;
        }
        fields.add(finish(field));
        return fields;
    }

    private String finish(StringBuilder field) {
        return trimFields ? field.toString().trim() : field.toString();
    }

    public void close() throws IOException {
        reader.close();
    }
}
