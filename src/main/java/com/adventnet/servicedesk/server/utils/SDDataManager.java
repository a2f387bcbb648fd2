/*
 * Where the program is installed. The install root is the folder named by the system property server.home (the
 * folder holding conf/, logs/ and bin/, which is the working directory).
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private SDDataManager() {
    }

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * The install root as an absolute, normalized path ending with the file separator, for example "/opt/sd/", so
     * that callers append a relative path directly. Without server.home the parent of the working directory (bin/)
     * is used.
     */
    public String getRootDir() {
        String home = System.getProperty("server.home");
        File root = home != null ? new File(home) : new File(System.getProperty("user.dir"), "..");
        return root.toPath().toAbsolutePath().normalize() + File.separator;
    }

    /**
     * True: the licence is the install's own (read from its conf folder), not handed out by a central console.
     */
    public static boolean getIsStandaloneLicense() {
        return true;
    }

    /**
     * False: this install is a full installation, not a demonstration setup whose settings visitors may not change.
     */
    public boolean isDemoBuild() {
        return false;
    }

    /**
     * The settings folder, conf/ under the install root, ending with the file separator.
     */
    public String getConfDir() {
        return getRootDir() + "conf" + File.separator;
    }

    /**
     * The build number of this install, from the system property build.number ("15200", the last build of the
     * product tours, when unset).
     */
    public String getBuildNumber() {
        return System.getProperty("build.number", "15200");
    }

    /**
     * The release number of this install, from the system property release.number ("15.2", the release of build
     * 15200, when unset).
     */
    public String getReleaseNumber() {
        return System.getProperty("release.number", "15.2");
    }
}
