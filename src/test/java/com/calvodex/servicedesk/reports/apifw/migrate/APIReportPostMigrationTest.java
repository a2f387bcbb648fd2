package com.calvodex.servicedesk.reports.apifw.migrate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R-G2 post-migration and R-G4 diagnostics (APIReportMigratorUtil), as the migration task calls them. */
public class APIReportPostMigrationTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @Test
    void postMigrationDropsTheLeftOverTableAndIsThenNoLongerRequired() throws Exception {
        // the table an older install still has, known to the persistence layer
        TableDefinition left = new TableDefinition("ResourceLocation");
        left.addColumnDefinition(new ColumnDefinition("RESOURCEID", "BIGINT", 0, null, true));
        DataAccess.createTable("Reports", left);
        APIReportMigratorUtil util = APIReportMigratorUtil.getInstance();
        assertTrue(util.isPostMigrationRequired());
        util.postMigrationOperations();
        assertFalse(util.isPostMigrationRequired());
        assertTrue(util.getReportModulesForPatchValidation().containsAll(
                java.util.List.of("sdp.folder.allcomputers", "sdp.inventory.asset.vmlistview.vms")));
    }
}
