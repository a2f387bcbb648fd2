package com.adventnet.servicedesk.common;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * True when the text is a whole number of decimal digits, such as "42"; false for null, "" or "4a".
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static final StringUtil INSTANCE = new StringUtil();

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /**
     * True for null, "" or text of blanks only.
     */
    public boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The position of the first or last ("first" / "last") occurrence of the token in the text, ignoring case:
     * where it starts ("start") or the position just after it ("end"); -1 when the token does not occur.
     */
    public int getIndex(String text, String token, String occurrence, String position) {
        if (text == null || token == null) {
            return -1;
        }
        String lowerText = text.toLowerCase();
        String lowerToken = token.toLowerCase();
        int index = "last".equalsIgnoreCase(occurrence) ? lowerText.lastIndexOf(lowerToken) : lowerText.indexOf(lowerToken);
        if (index < 0) {
            return -1;
        }
        return "end".equalsIgnoreCase(position) ? index + token.length() : index;
    }

    /**
     * Guards a value written into a spreadsheet (CSV) against formula injection: a value starting with
     * "=", "+", "-" or "@" gets a leading single quote so that it is shown as text.
     */
    public String replaceVulnarableChar(String value) {
        if (value != null && !value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0) {
            return "'" + value;
        }
        return value;
    }
}
