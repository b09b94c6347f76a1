/*
 * Contract for level-filtered logging, with an optional throwable and a settable threshold level.
 */
package com.calbelia.android.powapin.internal.log;

public interface Logger {

    void log(LoggingLevel loggingLevel, String message);

    void log(LoggingLevel loggingLevel, String message, Throwable throwable);

    LoggingLevel getLoggingLevel();

    void setLoggingLevel(LoggingLevel loggingLevel);
}
