// Replaces the data-access framework's ConfUrlInfo: a configuration file's path relative to server.home,
// with "/" separators (the form stored in ConfFile.URL).
package com.adventnet.persistence.xml;

import java.io.File;

public final class ConfUrlInfo {

    private ConfUrlInfo() {
    }

    public static String getRelativePath(String path) {
        String home = new File(System.getProperty("server.home", ".")).getAbsoluteFile().toPath().normalize().toString();
        String p = new File(path).getAbsoluteFile().toPath().normalize().toString();
        if (p.startsWith(home)) {
            p = p.substring(home.length());
        }
        p = p.replace(File.separatorChar, '/');
        return p.startsWith("/") ? p.substring(1) : p;
    }
}
