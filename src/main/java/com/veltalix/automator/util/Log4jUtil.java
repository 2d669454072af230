/*
 * Changes a Log4j 2 logger level at runtime by editing the in-memory configuration of the context
 * tied to a class loader, then pushing the change to live loggers.
 */
package com.veltalix.automator.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Log4jUtil {

    private Log4jUtil() {
    }

    /**
     * Sets the level of a logger and of the loggers below it that have no configuration of their
     * own, in the logger context of the given class. Takes effect at once.
     *
     * @param clazz a class whose class loader identifies the logger context
     * @param loggerName the logger name, e.g. "com.example"
     * @param level the new level
     */
    public static void setLogLevel(Class<?> clazz, String loggerName, Level level) {
        // The cast assumes Log4j core backs the API. Passing false selects the context for the
        // given class loader rather than the caller's current context.
        LoggerContext context = (LoggerContext) LogManager.getContext(clazz.getClassLoader(), false);
        Configuration configuration = context.getConfiguration();
        LoggerConfig loggerConfig = configuration.getLoggerConfig(loggerName);
        // getLoggerConfig returns the nearest ancestor's config when the name has none of its own,
        // so comparing names shows whether this config belongs to the logger. Setting the level on
        // an ancestor would change its other descendants too.
        if (loggerName.equals(loggerConfig.getName())) {
            loggerConfig.setLevel(level);
        } else {
            // No configuration for this name yet: add one that logs through its parent's appenders
            configuration.addLogger(loggerName, new LoggerConfig(loggerName, level, true));
        }
        // Without this call, loggers that already exist keep their old level.
        context.updateLoggers();
    }
}
