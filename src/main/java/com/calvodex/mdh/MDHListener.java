package com.calvodex.mdh;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hooks MDHFactory calls around creating, updating and deleting a helpdesk (portal): before the work inside the
 * transaction (preInvoke...), at its end before commit (postInvoke...), after commit (after...), and after a
 * rollback (handleException...). The edition subclasses add their own work; this base class only logs.
 */
public class MDHListener {

    private static final Logger LOGGER = Logger.getLogger(MDHListener.class.getName());

    public MDHListener() {
    }

    public void preInvokeForInstanceCreate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Creating helpdesk {0}", helpdeskId);
    }

    public void postInvokeForInstanceCreate(Long helpdeskId, Long ownerId) throws Exception {
        LOGGER.log(Level.FINE, "Helpdesk {0} created, first owner {1}", new Object[]{helpdeskId, ownerId});
    }

    /**
     * After commit; wasMDHSetup is whether MDH was on before this creation, dynamicTables the per-helpdesk tables
     * created (name to module).
     */
    public void afterInstanceCreate(Long helpdeskId, boolean wasMDHSetup, LinkedHashMap<String, String> dynamicTables) throws Exception {
        LOGGER.log(Level.FINE, "Helpdesk {0} committed ({1} helpdesk tables)", new Object[]{helpdeskId, dynamicTables == null ? 0 : dynamicTables.size()});
    }

    public void handleExceptionForInstanceCreate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.INFO, "Creation of helpdesk {0} rolled back", helpdeskId);
    }

    public void preInvokeForInstanceDelete(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Deleting helpdesk {0}", helpdeskId);
    }

    public void postInvokeForInstanceDelete(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Helpdesk {0} deleted", helpdeskId);
    }

    /**
     * After commit; zrConfig is the reporting integration's configuration read before the deletion, dynamicTables
     * the helpdesk's tables that were dropped.
     */
    public void afterInstanceDelete(Long helpdeskId, HashMap<?, ?> zrConfig, LinkedHashMap<String, String> dynamicTables) throws Exception {
        LOGGER.log(Level.FINE, "Deletion of helpdesk {0} committed", helpdeskId);
    }

    public void handleExceptionForInstanceDelete(Long helpdeskId) throws Exception {
        LOGGER.log(Level.INFO, "Deletion of helpdesk {0} rolled back", helpdeskId);
    }

    public void preInvokeForInstanceUpdate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Updating helpdesk {0}", helpdeskId);
    }

    public void postInvokeForInstanceUpdate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Helpdesk {0} updated", helpdeskId);
    }

    public void afterInstanceUpdate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.FINE, "Update of helpdesk {0} committed", helpdeskId);
    }

    public void handleExceptionForInstanceUpdate(Long helpdeskId) throws Exception {
        LOGGER.log(Level.INFO, "Update of helpdesk {0} rolled back", helpdeskId);
    }
}
