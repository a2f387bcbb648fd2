/*
 * Stand-in for the analytics integration framework's change recorder, which queues a changed value of a synced
 * column for the analytics server. The analytics server and its sync are not part of this build: the change is
 * logged only.
 */
package com.calvodex.zrmeinteg.recorder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataRecorder {

    private static final Logger LOGGER = Logger.getLogger(DataRecorder.class.getName());

    private static final DataRecorder INSTANCE = new DataRecorder();

    private DataRecorder() {
    }

    public static DataRecorder getInstance() {
        return INSTANCE;
    }

    public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) {
        LOGGER.log(Level.FINE, "Analytics sync not present; change of {0}.{1} not queued", new Object[]{moduleid, columnAlias});
    }
}
