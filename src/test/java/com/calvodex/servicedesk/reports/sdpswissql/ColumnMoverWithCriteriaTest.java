/*
 * Checks ColumnMoverWithCriteria.moveColumns against three SwisSQL-parsed SELECT statements. In
 * the first, a column gets a new name. In the second, a column now lives on another table and has
 * to be reached through a left join. The third is left alone. Each statement is changed in place,
 * so its toString after the call shows the rewrite, while the boolean return says whether anything
 * was changed.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A query report's SQL with moved columns, parsed and rewritten as the query-report parser chain does. */
public class ColumnMoverWithCriteriaTest {

    /**
     * The test server is started and helpdesk 1 is set on the thread-local context once, before
     * any statement is parsed or moved.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        MDHThreadLocal.setHelpdeskId(1L);
    }

    private static SelectQueryStatement parse(String sql) throws Exception {
        // The cast holds only for SELECT text; any other statement kind would fail here with a
        // ClassCastException.
        return (SelectQueryStatement) new SwisSQLAPI(sql).parse();
    }

    @Test
    void movedColumnsAreRenamedAndJoined() throws Exception {
        SelectQueryStatement renamed = parse("SELECT ni.ISDHCP FROM NetworkInfo ni");
        assertTrue(ColumnMoverWithCriteria.moveColumns(renamed));
        assertTrue(renamed.toString().contains("IS_DHCP"), renamed.toString());

        SelectQueryStatement moved = parse("SELECT res.RESOURCENAME, res.CIID FROM Resources res");
        assertTrue(ColumnMoverWithCriteria.moveColumns(moved));
        // Whitespace is collapsed so the patterns don't depend on how toString breaks lines, and
        // the optional quotes let either quoted or bare identifiers match.
        String sql = moved.toString().replaceAll("\\s+", " ");
        assertTrue(sql.matches("(?i).*LEFT JOIN \"?CI\"?.*"), sql);
        assertTrue(sql.matches("(?i).*CI\"?\\.\"?CIID.*"), sql);

        SelectQueryStatement untouched = parse("SELECT WorkOrder.TITLE FROM WorkOrder");
        assertFalse(ColumnMoverWithCriteria.moveColumns(untouched));
        // A false return must also leave the statement exactly as parsed, apart from spacing.
        assertEquals("SELECT WorkOrder.TITLE FROM WorkOrder", untouched.toString().replaceAll("\\s+", " ").trim());
    }
}
