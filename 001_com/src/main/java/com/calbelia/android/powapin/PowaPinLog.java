package com.calbelia.android.powapin;

import com.calbelia.android.powapin.internal.log.Logger;
import com.calbelia.android.powapin.internal.log.Loggers;
import com.calbelia.android.powapin.internal.log.LoggingLevel;

import java.util.Locale;

public final class PowaPinLog {

    private static final String TAG = "PowaPos";

    private static final Logger logger = Loggers.newDefaultLogger(TAG);

    private PowaPinLog() {
    }

    /**
     * Logs the message using the verbose level provided that that log level is allowed.
     *
     * @param format the message format with optional parameters
     */
    public static void v(String format, Object... args) {
        logger.log(LoggingLevel.VERBOSE, buildMessage(format, args));
    }

    /**
     * Logs the message using the debug level provided that that log level is allowed.
     *
     * @param format the message format with optional parameters
     */
    public static void d(String format, Object... args) {
        logger.log(LoggingLevel.DEBUG, buildMessage(format, args));
    }

    /**
     * Logs the message using the warn level provided that that log level is allowed.
     *
     * @param format the message format with optional parameters
     */
    public static void w(String format, Object... args) {
        logger.log(LoggingLevel.WARN, buildMessage(format, args));
    }

    /**
     * Logs the message using the warn level provided that that log level is allowed.
     *
     * @param tr     an exception to be logged
     * @param format the message format with optional parameters
     */
    public static void w(Throwable tr, String format, Object... args) {
        logger.log(LoggingLevel.WARN, buildMessage(format, args), tr);
    }

    /**
     * Logs the message using the error level provided that that log level is allowed.
     *
     * @param format the message format with optional parameters
     */
    public static void e(String format, Object... args) {
        logger.log(LoggingLevel.ERROR, buildMessage(format, args));
    }

    /**
     * Logs the message using the error level provided that that log level is allowed.
     *
     * @param tr     an exception to be logged
     * @param format the message format with optional parameters
     */
    public static void e(Throwable tr, String format, Object... args) {
        logger.log(LoggingLevel.ERROR, buildMessage(format, args), tr);
    }


    /**
     * Logs the given bytes at verbose level.
     *
     * @param format the message format with optional parameters
     */
    public static void h(String format, byte[] bytes) {
        String logMessage = "";
        for (Byte aByte : bytes) {
            logMessage += String.format("", aByte);
        }
        logger.log(LoggingLevel.VERBOSE, buildMessage(format, logMessage));
    }

    /**
     * Logging tag.
     *
     * @return the logging tag.
     */
    public static String getLogTag() {
        return TAG;
    }


    /**
     * Provides the currently defined logger level.
     *
     * @return logger level
     */
    public static LoggingLevel getLoggingLevel() {
        synchronized (PowaPinLog.class) {
            return logger.getLoggingLevel();
        }
    }

    /**
     * Sets the logger level to log.
     *
     * @param level the logger level
     */
    public static void setLoggingLevel(LoggingLevel level) {
        synchronized (PowaPinLog.class) {
            logger.setLoggingLevel(level);
        }
    }

    private static String buildMessage(String format, Object... args) {
        String msg = (args == null) ? format : String.format(Locale.US, format, args);
        //noinspection ThrowableInstanceNeverThrown
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();

        String caller = "<unknown>";
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            if (clazz.equals(PowaPinLog.class)) {
                continue;
            }
            String callingClass = trace[i].getClassName();
            callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
            callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

            caller = callingClass + "." + trace[i].getMethodName();
            break;
        }
        return String.format(Locale.US, "",
                Thread.currentThread().getId(),
                caller,
                msg);
    }
}
