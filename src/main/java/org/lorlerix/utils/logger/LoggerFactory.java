package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Gives the SLF4J logger of a class.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
