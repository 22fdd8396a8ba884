/*
 * Singleton over one SLF4J logger named after ViaLogger: log writes at info level, and the error
 * overloads write at error level, the second also passing the throwable.
 */
package lorlerix.analysis.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one logger of the analysis, writing through SLF4J.
 */
public final class ViaLogger {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ViaLogger INSTANCE = new ViaLogger();
    private final Logger logger = LoggerFactory.getLogger(ViaLogger.class);

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ViaLogger() {
    }

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
