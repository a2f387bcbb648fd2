package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The key-sequence check as the startup listener runs it (report only) and as a repair run (adds and raises
 * sequence rows), on the default portal's tables.
 */
public class IncorrectUVHValuesCheckerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
    }

    @AfterEach
    void clear() throws Exception {
        MDHSettingsTest.execute("DELETE FROM seqgenstate WHERE seqname IN ('FileInfo.FILEID', 'PortalUsers.ID')");
        MDHThreadLocal.remove();
    }

    private static String batchEnd(String seqName) throws Exception {
        return MDHSettingsTest.query("SELECT currentbatchend FROM seqgenstate WHERE seqname = '" + seqName + "'");
    }

    @Test
    void checksAndRepairsSequenceState() throws Exception {
        MDHSettingsTest.execute("INSERT INTO fileinfo (name) VALUES ('uvh-a.png'), ('uvh-b.png')");
        String max = MDHSettingsTest.query("SELECT max(fileid) FROM fileinfo");
        // at start: report only, nothing written
        assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true));
        assertNull(batchEnd("FileInfo.FILEID"));
        // repair run: a missing sequence row is added at the table's maximum key
        assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(false));
        assertEquals(max, batchEnd("FileInfo.FILEID"));
        // a sequence behind the table is raised to the table's maximum
        MDHSettingsTest.execute("INSERT INTO fileinfo (name) VALUES ('uvh-c.png')");
        MDHSettingsTest.execute("UPDATE seqgenstate SET currentbatchend = 1 WHERE seqname = 'FileInfo.FILEID'");
        assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(false));
        assertEquals(MDHSettingsTest.query("SELECT max(fileid) FROM fileinfo"), batchEnd("FileInfo.FILEID"));
        // a portal table's sequence outside the portal's key block is reported
        MDHSettingsTest.execute("INSERT INTO seqgenstate (seqname, currentbatchend) VALUES ('PortalUsers.ID', "
                + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK + 5) + ") ON CONFLICT (seqname) DO UPDATE SET currentbatchend = EXCLUDED.currentbatchend");
        assertTrue(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true));
        // the check leaves the caller's portal as it was
        assertNull(MDHThreadLocal.getHelpdesk());
    }
}
