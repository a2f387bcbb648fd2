// Stands in for the task engine's persistence lookup of the application framework: hands out
// the persistence service without the product's per-helpdesk scoping (all portals), over the
// persistence replacement's PersistenceImpl.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public final class PersistenceUtil {

    private static final Persistence PERSISTENCE = new PersistenceImpl();

    private PersistenceUtil() {
    }

    /**
     * The persistence for reads and writes.
     */
    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    /**
     * The persistence for plain reads (no data-change notifications; here the same service).
     */
    public static Persistence getPurePersistenceLite() {
        return PERSISTENCE;
    }
}
