/*
 * Checks two groups of APIReportUtil helpers. One looks up a report module's entity and API flag
 * from Report_Modules rows added through the persistence layer. The other formats a duration given
 * in milliseconds and a size given in bytes as text.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Module to entity and value conversions (APIReportUtil). */
public class APIReportUtilTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /**
     * Returns the generated MODULE_ID of a new Report_Modules row for helpdesk 1 with the given
     * name, entity and API flag.
     */
    private static Long addModule(String name, String entity, boolean isApi) throws Exception {
        Row row = new Row("Report_Modules");
        row.set("MODULE_NAME", name);
        row.set("ENTITY_NAME", entity);
        row.set("IS_API", isApi);
        row.set("HELPDESKID", 1L);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow("Report_Modules").getLong("MODULE_ID");
    }

    @Test
    void onlyAPIModulesMapToTheirEntity() throws Exception {
        Long api = addModule("API Changes", "change", true);
        // Both modules use the entity change, so only the IS_API flag separates the supported
        // module from the legacy one.
        Long legacy = addModule("Legacy Changes", "change", false);
        APIReportUtil util = APIReportUtil.getInstance();
        assertEquals("change", util.getReportEntityName(api));
        assertTrue(util.isAPISupported(api));
        assertFalse(util.isAPISupported(legacy));
    }

    @Test
    void timesAndSizesAreFormatted() throws Exception {
        APIReportUtil util = APIReportUtil.getInstance();
        // (2 * 60 + 5) * 60 * 1000 is 7,500,000 ms, which the helper prints as hours and minutes:
        // 2 : 5.
        assertEquals("2 : 5", util.convertToTimeFormat(String.valueOf((2 * 60 + 5) * 60 * 1000L)));
        // 1572864 bytes is 1.5 MB at 1024 * 1024 bytes per MB and prints as 1 MB, and 1000 bytes
        // prints as 0 MB, so the fraction is dropped.
        assertEquals("1 MB", util.convertBytesToMB("1572864"));
        assertEquals("0 MB", util.convertBytesToMB("1000"));
    }
}
