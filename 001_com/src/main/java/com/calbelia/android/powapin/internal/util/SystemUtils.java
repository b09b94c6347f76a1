package com.calbelia.android.powapin.internal.util;

/**
 * Facts about the platform the library runs on.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Whether this runs on Android's VM (Dalvik or ART).
     */
    public static boolean isAndroid() {
        // The empty defaults keep contains() from failing when a property is unset.
        String vm = System.getProperty("java.vm.name", "");
        return vm.contains("Dalvik") || vm.contains("ART")
                || System.getProperty("java.vendor", "").contains("Android");
    }
}
