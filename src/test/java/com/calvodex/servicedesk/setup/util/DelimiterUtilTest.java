/*
 * Tests DelimiterUtil on the ModuleDelimiter rows seeded in the test database. It covers building
 * subject tags, rewriting notification subjects when the base delimiter changes, listing licensed
 * modules, and generating a unique two-letter delimiter for a custom module. Setup installs the
 * layout without starting the web server, forces table creation with a first read, and fixes help
 * desk 1 on the thread. The update test changes shared rows, so it restores the base "##" in
 * finally, whatever order the tests run in.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The subject delimiters that tag mail with a module's record id (DelimiterUtil). */
public class DelimiterUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.installLayout();
        // query() and the raw INSERT below use plain SQL, so they rely on this read having created
        // the tables first.
        DataAccessUtil.getInstance().get("ModuleDelimiter", null); // the first use creates the tables and seed rows
        MDHThreadLocal.setHelpdeskId(1L);
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows; the
     * Unknown-module check relies on that null.
     */
    static String query(String sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void tagsFromTheStoredDelimiters() throws Exception {
        DelimiterUtil util = DelimiterUtil.getInstance();
        // With base ## and Request's code RE, id 42 gives ##RE-42##. Change without an id gives
        // ##CH##. An unknown module gives only the base.
        assertEquals("##RE-42##", util.getModifiedModuleID("Request", 42L));
        assertEquals("##CH##", util.getModifiedModuleID("Change"));
        assertEquals("##", util.getModifiedModuleID("NoSuchModule", 7L));
        // For Change, the entity is the id placeholder $ChangeID together with the full tag built
        // around it.
        assertEquals(List.of("$ChangeID", "##CH-$ChangeID##"), util.getModifiedEntity("Change"));
        assertTrue(util.getIdVsDelimiterMap().containsValue("PB"));
    }

    @Test
    void changingTheBaseRewritesSubjectsAndIsAudited() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO notificationcontent (notificationtype, module, subject) VALUES"
                    + " ('DELIMITER_REQ', 'Request', 'Re: ##RE-${id}## $Subject'), ('DELIMITER_PO', 'Purchase', 'PO ##PO-$PO## raised')");
        }
        // The audit count is taken before the change, so exactly one added entry can be checked
        // afterwards.
        long audits = Long.parseLong(query("SELECT count(*) FROM adminaudithistory"));
        DelimiterUtil util = DelimiterUtil.getInstance();
        // a new base: every module's subject tag follows; a module the table does not have is not added
        HashMap<String, String> change = new HashMap<>(Map.of("BaseDelimiter", "@@", "Unknown", "ZZ"));
        // The map carries the new base "@@" and a module name the table lacks; only the base
        // should take effect.
        util.callForDelimiterUpdate(change);
        try {
            assertEquals("@@RE-9@@", util.getModifiedModuleID("Request", 9L));
            // Only the ## pairs become @@. The placeholders ${id}, $Subject and $PO and the
            // surrounding text stay as they were.
            assertEquals("Re: @@RE-${id}@@ $Subject", query("SELECT subject FROM notificationcontent WHERE notificationtype = 'DELIMITER_REQ'"));
            assertEquals("PO @@PO-$PO@@ raised", query("SELECT subject FROM notificationcontent WHERE notificationtype = 'DELIMITER_PO'"));
            assertEquals(null, query("SELECT delimiter FROM moduledelimiter WHERE module = 'Unknown'"));
            assertEquals(audits + 1, Long.parseLong(query("SELECT count(*) FROM adminaudithistory")));
        } finally {
            // Restoring ## in finally keeps ##-based expectations in other tests valid even if an
            // assertion above fails; the line after it confirms the restore.
            util.callForDelimiterUpdate(new HashMap<>(Map.of("BaseDelimiter", "##")));
        }
        assertEquals("##RE-9##", util.getModifiedModuleID("Request", 9L));
    }

    @Test
    void enabledModules() throws Exception {
        DelimiterUtil util = DelimiterUtil.getInstance();
        Map<?, ?> modules = util.getEnabledModules();
        // Keys are delimiter codes and values are tab resource keys; without a licence, RL has no
        // entry.
        assertEquals("sdp.request.requesttab", modules.get("RE"));
        // no licence: the licensed modules (change and release, problems, projects) are off
        assertEquals(null, modules.get("RL"));
        List<String> list = util.getEnabledModulesList();
        // BaseDelimiter comes first, then the names of the enabled modules.
        assertEquals("BaseDelimiter", list.get(0));
        assertTrue(list.contains("Request") && !list.contains("Release"));
    }

    @Test
    void uniqueDelimiterForACustomModule() throws Exception {
        DelimiterUtil util = DelimiterUtil.getInstance();
        HashMap<String, String> taken = new HashMap<>(Map.of("Request", "RE", "cm_assets", "AS"));
        // cm_assets already owns AS in the taken map and gets it back. A different module with a
        // similar name must not reuse AS, and AE is expected.
        assertEquals("AS", util.generateUniqueDelimiter("cm_assets", "Assets", taken));
        assertEquals("AE", util.generateUniqueDelimiter("cm_asset2", "As-sets", taken));
        // RE is held by another key, so the name re yields RA instead.
        assertEquals("RA", util.generateUniqueDelimiter("cm_re", "re", new HashMap<>(Map.of("x", "RE"))));
        // A null map of taken delimiters is accepted and still yields a non-empty code.
        assertFalse(util.generateUniqueDelimiter("cm_new", "Travel", null).isEmpty());
    }
}
