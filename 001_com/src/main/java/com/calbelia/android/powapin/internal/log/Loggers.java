package com.calbelia.android.powapin.internal.log;

import com.calbelia.android.powapin.internal.util.SystemUtils;

/** Helper class to retrieve known logging adapters. The current configuration is done for Android. */
public class Loggers {

	private Loggers() {
	}

	/**
	 * Create a new default logger instance. It is optimized based on the current platform.
	 */
	public static Logger newDefaultLogger(String tag) {
		// Picks android.util.Log on Android and plain standard output elsewhere, where the Android
		// class is unavailable.
		if (SystemUtils.isAndroid()) {
			return new AndroidLogger(tag);
		} else {
			return new SystemLogger();
		}
	}
}
