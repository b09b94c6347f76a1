/*
 * Logger that writes to android.util.Log under a fixed tag and picks the Log method from the
 * message level. A message passes only if its level is not NONE and its level value is at least
 * the threshold. The threshold starts at VERBOSE and can be changed with setLoggingLevel.
 */
package com.calbelia.android.powapin.internal.log;

import android.util.Log;

public class AndroidLogger implements Logger {

    private String tag;

    private LoggingLevel loggingLevel = LoggingLevel.VERBOSE;

    public AndroidLogger(String tag){
        this.tag = tag;
    }

    /**
     * The tag is the class's simple name, without the package.
     */
    public static AndroidLogger forClass(Class<?> clazz){
        return new AndroidLogger(clazz.getSimpleName());
    }
    
    @Override
    public void log(LoggingLevel loggingLevel, String message) {
        // Delegates with a null throwable, so only the message is written.
        log(loggingLevel, message, null);
    }

    @Override
    public void log(LoggingLevel loggingLevel, String message, Throwable throwable) {
        if(loggingLevel != LoggingLevel.NONE){
            if (loggingLevel.getValue() >= this.loggingLevel.getValue()) {
                // The throwable is written only for WARN, ERROR and WTF; VERBOSE, DEBUG and INFO
                // log the message alone.
                switch (loggingLevel) {
                case VERBOSE:
                    Log.v(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;

                case INFO:
                    Log.i(tag, message);
                    break;
                case WARN:
                    if (throwable != null) {
                        Log.w(tag, message, throwable);
                    } else {
                        Log.w(tag, message);
                    }
                    break;
                case ERROR:
                    if (throwable != null) {
                        Log.e(tag, message, throwable);
                    } else {
                        Log.e(tag, message);
                    }
                    break;
                
				case WTF:
					if (throwable != null) {
                        Log.wtf(tag, message, throwable);
                    } else {
                        Log.wtf(tag, message);
                    }
					break;

                default:
                    break;
                }
            }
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
