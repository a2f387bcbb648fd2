/*
 * Stand-in for the security framework's output encoder (com.adventnet.iam.xss): escapes text for HTML. Written from
 * its callers in this project.
 */
package com.adventnet.iam.xss;

public class IAMEncoder {

    private IAMEncoder() {
    }

    /**
     * The text with the HTML special characters &amp; &lt; &gt; &quot; &#39; and / replaced by character
     * references, so it can be put into HTML text or a quoted attribute; null gives null.
     */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    encoded.append("&amp;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                case '/':
                    encoded.append("&#x2F;");
                    break;
                default:
                    encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
