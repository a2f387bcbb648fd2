package com.calvodex.servicedesk.security;

/**
 * Encodes text for the place it is written into a page, so that it is shown as text and never
 * run: inside a JavaScript string (encodeJS) or HTML (encodeHTML).
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    private XSSEncoder() {
    }

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /**
     * The text as the content of a JavaScript string literal: quotes, backslashes, line breaks,
     * "<", ">" and "&" become escapes. Null stays null.
     */
    public String encodeJS(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    encoded.append("\\\\");
                    break;
                case '\'':
                    encoded.append("\\x27");
                    break;
                case '"':
                    encoded.append("\\x22");
                    break;
                case '\n':
                    encoded.append("\\n");
                    break;
                case '\r':
                    encoded.append("\\r");
                    break;
                case '<':
                    encoded.append("\\x3C");
                    break;
                case '>':
                    encoded.append("\\x3E");
                    break;
                case '&':
                    encoded.append("\\x26");
                    break;
                default:
                    if (c < 0x20) {
                        encoded.append(String.format("\\x%02X", (int) c));
                    } else {
                        encoded.append(c);
                    }
            }
        }
        return encoded.toString();
    }

    /**
     * The text as HTML content or attribute value: &, <, >, " and ' become entities. Null stays
     * null.
     */
    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#x27;");
    }
}
