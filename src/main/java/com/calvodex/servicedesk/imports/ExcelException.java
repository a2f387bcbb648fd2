package com.calvodex.servicedesk.imports;

/**
 * An Excel file that cannot be read: 5001 the sheet asked for does not exist, 5002 the file is not an Excel workbook
 * this reader understands.
 */
public class ExcelException extends Exception {

    public static final int INVALID_SHEET = 5001;
    public static final int INVALID_FORMAT = 5002;

    private final int errorCode;

    public ExcelException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
