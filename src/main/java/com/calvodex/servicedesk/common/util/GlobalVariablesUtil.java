package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Global variables are named values an admin defines once (table GlobalVariables, NAME and
 * VALUE) and mail templates refer to as $GlobalVariables.NAME; replace puts the values in.
 */
public class GlobalVariablesUtil {

    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$GlobalVariables\\.([A-Za-z0-9_]+)");

    private GlobalVariablesUtil() {
    }

    /**
     * The text with every $GlobalVariables.NAME of a defined variable replaced by its value;
     * unknown names are left as they are. A null text stays null.
     *
     * @param text the subject or body
     * @param encodeForURL when true the values are URL-encoded (for links)
     * @param encodeForHTML when true the values are HTML-escaped (for an HTML body)
     */
    public static String replace(String text, boolean encodeForURL, boolean encodeForHTML) throws Exception {
        if (text == null || !text.contains("$GlobalVariables.")) {
            return text;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalVariables"));
        query.addSelectColumn(Column.getColumn("GlobalVariables", "*"));
        DataObject variablesDO = DataAccessUtil.getInstance().get(query);
        HashMap<String, String> values = new HashMap<>();
        if (variablesDO.containsTable("GlobalVariables")) {
            Iterator<?> rows = variablesDO.getRows("GlobalVariables");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                values.put(row.getString("NAME"), row.getString("VALUE") == null ? "" : row.getString("VALUE"));
            }
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            if (value == null) {
                value = matcher.group();
            } else if (encodeForURL) {
                value = URLEncoder.encode(value, "UTF-8");
            } else if (encodeForHTML) {
                value = escapeHTML(value);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String escapeHTML(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
