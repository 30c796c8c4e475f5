package com.belvemex.aCoDriver.data;

import java.io.File;

/**
 * Finds removable storage (an SD card) through the SECONDARY_STORAGE paths the system names.
 */
public class GetRemovableDevice {
    /**
     * @return the path of the first removable storage directory that exists, or null
     */
    public static String getDirectory() {
        // null when the variable is unset.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            // Several paths may be listed, separated by File.pathSeparator; the first that is an
            // existing directory wins.
            for (String path : secondaryStorage.split(File.pathSeparator)) {
                if (new File(path).isDirectory()) {
                    return path;
                }
            }
        }
        return null;
    }
}
