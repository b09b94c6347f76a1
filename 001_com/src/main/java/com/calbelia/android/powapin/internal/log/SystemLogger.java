/*
 * Logger that prints each message to System.out as "[LEVEL] message". When a throwable is given,
 * its stack trace follows on the same stream. Messages at NONE are dropped, and so are messages
 * whose level value is below the threshold, which starts at VERBOSE.
 */
package com.calbelia.android.powapin.internal.log;

import java.io.PrintStream;

public class SystemLogger implements Logger {

    private LoggingLevel loggingLevel = LoggingLevel.VERBOSE;

    public SystemLogger() { }

    @Override
    public void log(LoggingLevel loggingLevel, String message) {
        log(loggingLevel, message, null);
    }

    @Override
    public void log(LoggingLevel loggingLevel, String message, Throwable throwable) {
        if (loggingLevel == LoggingLevel.NONE) {
            return;
        }

        // A message whose level value equals the threshold is still printed.
        if(loggingLevel.getValue() < this.loggingLevel.getValue()) {
            return;
        }
        
        PrintStream output = System.out;
        
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("["+loggingLevel.toString()+"]");
        logBuilder.append(" ");
        logBuilder.append(message);
        output.println( logBuilder.toString());
        if (throwable != null) {
            throwable.printStackTrace(output);
        }
    }

    @Override
    public LoggingLevel getLoggingLevel() {
        return loggingLevel;
    }

    @Override
    public void setLoggingLevel(LoggingLevel loggingLevel) {
        this.loggingLevel = loggingLevel;
    }
}
