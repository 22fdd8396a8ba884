package org.lorlerix.utils;

import org.slf4j.Logger;

/**
 * Reports a failed step of a dependency manager.
 */
public class FailErrorLevelHandler {

    public void handleFailErrorLevel(String error, Logger logger, String stage, boolean isImpactAnalysis) {
        logger.error("{} - stage: {}", error, stage);
    }
}
