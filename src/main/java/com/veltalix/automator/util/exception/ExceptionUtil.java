/*
 * Static logging helpers: errors are logged with their throwable at error level, and banners
 * framed by asterisk lines at info level.
 */
package com.veltalix.automator.util.exception;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionUtil {
    private static final Logger logger = LogManager.getLogger(ExceptionUtil.class);
    Object inMemoryLogger = null;
    String logServiceId = "AEDA";

    public static void handleError(String msg, Throwable ex) {
        if (ex != null) {
            logger.error("{}: {}", msg, ex.getMessage(), ex);
        } else {
            // With no throwable, a new Exception is logged only when debug is enabled, so the
            // caller's stack trace is still recorded.
            if (logger.isDebugEnabled()) {
                logger.debug(msg, new Exception(msg));
            }
        }
    }

    public static void importantMessage(String message) {
        logger.info("\n*********************************************************\n{}\n" +
                "*********************************************************\n", message);
    }
}
