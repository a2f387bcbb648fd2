/*
 * Exercises report reading through the API layer, mostly on the section entity and, for one export
 * query, on the solution entity. getResultMap turns criteria, sort order and paging into a list
 * call and returns rows with counts. getFieldValue turns one field of a returned JSON record into
 * a report cell value. getSelectQueryforApiBased builds the select query behind a list request,
 * which RelationalAPI renders as SQL. The class setup seeds three sections whose names start with
 * Rep, and the row and query tests rely on those rows.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fetch API report rows, value extraction, show query (APIReportUtil), on the section entity. */
public class APIReportRowsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        TestServer.technicianKey();
        MDHThreadLocal.setHelpdeskId(1L);
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // ON CONFLICT DO NOTHING lets a rerun on the same database keep the three sections
            // instead of failing on their ids.
            s.execute("INSERT INTO sectionconfig (section_id, name, description) VALUES (22001, 'Rep Alpha', 'first'),"
                    + " (22002, 'Rep Beta', 'second'), (22003, 'Rep Gamma', NULL) ON CONFLICT DO NOTHING");
        }
    }

    /**
     * Builds one filter on a field with the given condition and value, joined with and; the value
     * may be a plain string or, as in the is not case, a JSONArray of values.
     */
    private static CriteriaDetails criteria(String column, String condition, Object value) {
        CriteriaDetails details = new CriteriaDetails();
        details.columnName = column;
        details.criteriaName = condition;
        details.matchType = "and";
        details.value = value;
        return details;
    }

    @Test
    void rowsComeThroughTheListAPIWithCriteriaSortAndCount() throws Exception {
        APIReportUtil util = APIReportUtil.getInstance();
        ArrayList<CriteriaDetails> filters = new ArrayList<>(List.of(criteria("name", "starts with", "Rep ")));
        // Asks for page 1 with 2 rows per page, sorted by name with the flag false, which the
        // first-row check shows to be descending: Rep Gamma comes before Rep Beta.
        HashMap result = util.getResultMap(new ArrayList<>(List.of("name", "description")), "section", filters, new ArrayList<>(),
                List.of(new OrderDetails("name", false)), null, 1, 2, 100L);
        // With 3 matching sections and a page of 2, key 1 holds the 2 rows, key 2 holds TRUE and
        // TOTAL_ROW_COUNT holds 3.
        JSONArray rows = (JSONArray) result.get(1);
        assertEquals(2, rows.length());
        assertEquals("Rep Gamma", rows.getJSONObject(0).getString("name"));
        assertEquals(Boolean.TRUE, result.get(2));
        assertEquals(3, result.get("TOTAL_ROW_COUNT"));

        // "is not" gets an OR "is null" child so empty values are listed too
        HashMap notFirst = util.getResultMap(new ArrayList<>(List.of("name")), "section",
                new ArrayList<>(List.of(criteria("description", "is not", new JSONArray().put("first")))), null, null, null, 1, 10, 100L);
        JSONObject isNot = ((JSONArray) notFirst.get("search_criteria")).getJSONObject(0);
        assertEquals("is", isNot.getJSONArray("children").getJSONObject(0).getString("condition"));
        assertTrue(((JSONArray) notFirst.get(1)).toString().contains("Rep Gamma"));

        // An unknown field in a filter makes getResultMap throw, and the message must start with
        // this fixed prefix.
        Exception unknownField = assertThrows(Exception.class, () -> util.getResultMap(new ArrayList<>(List.of("name")), "section",
                new ArrayList<>(List.of(criteria("colour", "is", "red"))), null, null, null, 1, 10, 100L));
        assertTrue(unknownField.getMessage().startsWith("No data fetched from API due to the exception: "), unknownField.getMessage());
    }

    @Test
    void fieldValuesAreFormattedForReports() throws Exception {
        APIReportUtil util = APIReportUtil.getInstance();
        ColumnData text = new ColumnData();
        text.COLUMN_ID = "description";
        text.DATA_TYPE = "java.lang.String";
        // A text value starting with = comes back with a leading apostrophe, while a JSON null
        // comes back as Java null.
        assertEquals("'=SUM(A1)", util.getFieldValue(text, new JSONObject().put("description", "=SUM(A1)"), false, null));
        assertNull(util.getFieldValue(text, new JSONObject().put("description", JSONObject.NULL), false, null));

        ColumnData lookup = new ColumnData();
        lookup.COLUMN_ID = "module";
        lookup.DATA_TYPE = "java.lang.String";
        lookup.lookup_entity = "module";
        lookup.lookup_entity_attribute = "name";
        lookup.partial_field_holder = "module";
        // For a lookup column the record's field is an object, and the cell is its attribute named
        // by lookup_entity_attribute: here name, giving Requests.
        assertEquals("Requests", util.getFieldValue(lookup, new JSONObject().put("module", new JSONObject().put("name", "Requests")), false, null));

        ColumnData date = new ColumnData();
        date.COLUMN_ID = "created_time";
        date.DATA_TYPE = "java.util.Date";
        // For a date column the field is an object with value and display_value; the expected
        // result is value as a long, not the display text.
        assertEquals(1700000000000L, util.getFieldValue(date, new JSONObject().put("created_time",
                new JSONObject().put("value", "1700000000000").put("display_value", "Nov 14")), false, null));
    }

    @Test
    void showQueryIsTheListQueryOfTheEntity() throws Exception {
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("fields_required", new JSONArray().put("name").put("description"))
                .put("search_criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is").put("value", "Rep Beta"))));
        // The rendered SQL must name sectionconfig, the table behind the section entity, and hold
        // the criterion value Rep Beta as written.
        String sql = RelationalAPI.getInstance().getSelectSQL(APIReportUtil.getInstance().getSelectQueryforApiBased(listInfo, "section", true));
        assertTrue(sql.toLowerCase().contains("sectionconfig"), sql);
        assertTrue(sql.contains("Rep Beta"), sql);
    }

    @Test
    void exportSqlOfACollectionFieldRuns() throws Exception {
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("fields_required", new JSONArray().put("title").put("images.module")));
        // The dotted field images.module reaches into a collection of the solution; the SQL must
        // mention sub_images and must also execute on the test database without error.
        String sql = RelationalAPI.getInstance().getSelectSQL(APIReportUtil.getInstance().getSelectQueryforApiBased(listInfo, "solution", true));
        assertTrue(sql.contains("sub_images"), sql);
        try (Connection c = TestServer.connection()) {
            c.createStatement().executeQuery(sql).close();
        }
    }
}
