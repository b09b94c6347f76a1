package com.calbelia.android.powapin.internal.log;

/**
 * Logging levels, with values rising with severity (as android.util.Log's); NONE mutes everything.
 */
public enum LoggingLevel {

    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    WTF(7),
    /**
     * Integer.MAX_VALUE is above every other level's value, so no level reaches NONE.
     */
    NONE(Integer.MAX_VALUE);

    private final int value;

    LoggingLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
