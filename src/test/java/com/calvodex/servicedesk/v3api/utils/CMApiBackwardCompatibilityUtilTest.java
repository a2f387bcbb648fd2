/*
 * Checks the custom-module backward-compatibility list kept as one comma-separated GlobalConfig
 * value: a module reads as enabled while it is listed, and updating it removes it from that value.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The custom-module backward-compatibility list (GlobalConfig CM_BACKWARD_COMPATIBILITY/CM_MODULES_LIST). */
public class CMApiBackwardCompatibilityUtilTest {

    @Test
    void modulesLeaveTheBackwardCompatibilityList() throws Exception {
        TestServer.installLayout();
        // No GlobalConfig row exists yet, so every module reads as not enabled.
        assertFalse(CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB("cm_assets"));
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            st.execute("INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('CM_BACKWARD_COMPATIBILITY', 'CM_MODULES_LIST', 'cm_assets,cm_cars')");
            assertTrue(CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB("cm_cars"));
            // Drops cm_assets from the stored list; the direct read below shows the remaining
            // value is exactly cm_cars, with no leftover comma.
            CMApiBackwardCompatibilityUtil.updateBackwardCompatibilityInDB("cm_assets");
            assertFalse(CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB("cm_assets"));
            assertTrue(CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB("cm_cars"));
            try (ResultSet rs = st.executeQuery("SELECT paramvalue FROM globalconfig WHERE parameter = 'CM_MODULES_LIST'")) {
                rs.next();
                assertEquals("cm_cars", rs.getString(1));
            }
        }
    }
}
