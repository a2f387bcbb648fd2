/*
 * Checks ConfigurationMetaUtil against meta rows inserted for the feature test_reminders. It
 * covers reading them into ordered ConfigField maps, building the layout JSON, validating
 * submitted values and resolving stored ids into their allowed entries. setUp inserts one feature
 * and five rows over JDBC: text reminder_text with a placeholder, multi-valued notify_by and
 * single-valued priority with allowed_values lists, and escalations, which owns after_days through
 * parent_field. Both tests read the same rows afresh with getFeatureConfigFieldMap.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration fields of a feature, as the module API reads, lays out, validates and resolves them; the
 * feature "test_reminders" set up as the product ships such rows (a text field, a multi-choice field, a sub-form
 * with one row field).
 */
public class ConfigurationMetaUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        Entity.initialize();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO featuredefinition (feature_id, name) VALUES (9701, 'test_reminders')");
            // The placeholder column is what getDefaultValue returns for reminder_text in the
            // first test.
            statement.execute("INSERT INTO configurationmeta (id, feature_id, name, type, display_name, multiple, placeholder) VALUES"
                    + " (9701, 9701, 'reminder_text', 'string', 'Reminder text', false, 'Please act')");
            statement.execute("INSERT INTO configurationmeta (id, feature_id, name, type, display_name, multiple, allowed_values) VALUES"
                    + " (9702, 9701, 'notify_by', 'refered_field', 'Notify by', true,"
                    + " '[{\"id\":\"email\",\"name\":\"Email\"},{\"id\":\"sms\",\"name\":\"SMS\"}]')");
            statement.execute("INSERT INTO configurationmeta (id, feature_id, name, type, display_name, multiple, allowed_values) VALUES"
                    + " (9705, 9701, 'priority', 'refered_field', 'Priority', false, '[{\"id\":\"high\",\"name\":\"High\"}]')");
            statement.execute("INSERT INTO configurationmeta (id, feature_id, name, type, display_name, multiple) VALUES"
                    + " (9703, 9701, 'escalations', 'string', 'Escalations', false)");
            // parent_field names the owning field, so after_days appears as a child of escalations
            // and not as a top-level key.
            statement.execute("INSERT INTO configurationmeta (id, feature_id, name, type, display_name, multiple, parent_field) VALUES"
                    + " (9704, 9701, 'after_days', 'integer', 'After days', false, 'escalations')");
        }
    }

    /**
     * The top-level keys follow id order (9701, 9702, 9703, 9705), not the order of the inserts,
     * which put priority before escalations. The layout puts the top-level fields in a main
     * section named -1 on row 1 and the sub-form in a second section on row 2. allowed_values
     * carries notify_by's two choices, and an empty field list gives null.
     */
    @Test
    void readsAndLaysOutTheFields() throws Exception {
        Map<String, ConfigField> fields = ConfigurationMetaUtil.getFeatureConfigFieldMap("test_reminders");
        assertEquals(List.of("reminder_text", "notify_by", "escalations", "priority"), new ArrayList<>(fields.keySet()));
        assertEquals("after_days", fields.get("escalations").getChildFields().get(0).getName());
        assertTrue(fields.get("notify_by").isCollection());
        assertEquals("Please act", fields.get("reminder_text").getDefaultValue());

        JSONObject meta = ConfigurationMetaUtil.getConfigurationMetaInfo(new ArrayList<>(fields.values()), null);
        JSONArray sections = meta.getJSONObject("template").getJSONArray("layouts").getJSONObject(0).getJSONArray("sections");
        assertEquals(2, sections.length(), "main section and the sub-form section");
        assertEquals("-1", sections.getJSONObject(0).getString("name"));
        assertEquals(1, sections.getJSONObject(0).getJSONObject("position").getInt("row"));
        assertEquals(2, sections.getJSONObject(1).getJSONObject("position").getInt("row"));
        assertEquals(2, meta.getJSONObject("allowed_values").getJSONArray("notify_by").length());
        assertNull(ConfigurationMetaUtil.getConfigurationMetaInfo(new ArrayList<>(), null));
    }

    /**
     * validateField removes submitted values that are not in allowed_values (fax) and keeps the
     * rest in place, and a single-valued field keeps a valid plain value; a missing notify_by
     * raises SDPAPIException 4001 naming that field. transformField turns stored ids into allowed
     * entries with id and name and drops ids that are no longer allowed, so [sms, gone] becomes
     * one object with id sms and name SMS.
     */
    @Test
    void validatesAndResolvesSubmittedValues() throws Exception {
        Map<String, ConfigField> fields = ConfigurationMetaUtil.getFeatureConfigFieldMap("test_reminders");
        ConfigField notifyBy = fields.get("notify_by");
        JSONObject submitted = new JSONObject().put("notify_by", new JSONArray().put("email").put("fax"));
        ConfigurationMetaUtil.validateField(submitted, notifyBy, null, fields);
        assertEquals(List.of("email"), submitted.getJSONArray("notify_by").toList());
        ConfigField priority = fields.get("priority");
        JSONObject single = new JSONObject().put("priority", "high");
        ConfigurationMetaUtil.validateField(single, priority, null, fields);
        assertEquals("high", single.get("priority"));
        SDPAPIException refused = assertThrows(SDPAPIException.class,
                () -> ConfigurationMetaUtil.validateField(new JSONObject(), notifyBy, null, fields));
        assertEquals(4001, refused.getErrorCode());
        assertEquals(List.of("notify_by"), refused.getFields());

        JSONObject stored = new JSONObject().put("notify_by", new JSONArray().put("sms").put("gone"));
        ConfigurationMetaUtil.transformField(stored, notifyBy, null, fields);
        JSONArray resolved = stored.getJSONArray("notify_by");
        assertEquals(1, resolved.length());
        assertEquals("SMS", resolved.getJSONObject(0).getString("name"));
        assertEquals("sms", resolved.getJSONObject(0).getString("id"));
    }
}
