package org.lorlerix.utils;

import java.io.File;

/**
 * Facts of the operating system.
 */
public final class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;

    private OsUtils() {
    }
}
