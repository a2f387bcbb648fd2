/*
 * Seeds three ColumnAliases rows, two on Solution_Fields and one on Other_Fields, then asks
 * getDynamicFields for the fields behind solution's udf_fields holder. Only the two rows of the
 * holder's table must come back, keyed by api_name where one is set and otherwise by a name built
 * from the type and the id. Each field returned keeps its table, its column and a link back to the
 * holder.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UDF field discovery (DefaultEntityHandler.getDynamicFields through UDFValueHandler, as the history diff and the
 * template handler call it): the additional fields of solution's holder come from its table's ColumnAliases rows.
 */
public class UDFValueHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            st.execute("INSERT INTO columnaliases (columnaliasesid, api_name, aliasname, tablename, columnname, field_type)"
                    + " VALUES (20300, 'udf_vendor', 'Vendor', 'Solution_Fields', 'UDF_CHAR1', 'Single Line')");
            // This row has no api_name, so its key becomes long_20301, built from the field's type
            // and its id 20301.
            st.execute("INSERT INTO columnaliases (columnaliasesid, aliasname, tablename, columnname, field_type)"
                    + " VALUES (20301, 'Effort', 'Solution_Fields', 'UDF_LONG1', 'Numeric')");
            // Same column name but another table, so it must not appear among solution's fields.
            st.execute("INSERT INTO columnaliases (columnaliasesid, api_name, aliasname, tablename, columnname, field_type)"
                    + " VALUES (20302, 'udf_other', 'Other', 'Other_Fields', 'UDF_CHAR1', 'Single Line')");
        }
    }

    @Test
    void fieldsOfTheHoldersTableAreFoundByApiNameOrTypeAndId() throws Exception {
        Field holder = Entity.getByName("solution").getFieldByName("udf_fields");
        Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
        // Compared as TreeSets, so the order of the map's keys does not matter.
        assertEquals(new TreeSet<>(java.util.List.of("udf_vendor", "long_20301")), new TreeSet<>(fields.keySet()));
        Field effort = fields.get("long_20301");
        assertEquals("UDF_LONG1", effort.getColumnName());
        assertEquals("Solution_Fields", effort.getTableName());
        // The field is a DynamicField that points back to the holder it was found through.
        assertEquals(holder, ((com.calvodex.sdpod.v3api.entity.DynamicField) effort).getUdfHolder());
    }
}
