/*
 * Stand-in for the platform's logger, over slf4j: {} placeholders, and a trailing Throwable is
 * logged with its stack trace.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }
}
