package com.calbelia.android.powapos.common.utils;

import android.util.Log;

/**
 * Counts down from initialTime in steps of interval and calls onTimeout once it reaches zero or
 * below, unless kill stops it first.
 */
public class TimeoutThread extends Thread {

	private static final String TAG = "TimeoutThread";
	/* The initial countdown number */
	int initialTime = 0;
	/* Count down number */
	int time = 0;
	/* Number of milliseconds to reduce count by */
	int interval = 0;
	/* Flag to know when loop has killed */
	boolean isRunning = false;

	/* Action object after timer has stopped */
	Action action;

	/**
	 * Default Constructor - Will create a timer (Delays completion action)
	 * with an interval of 1000 milliseconds
	 * 
	 * @param initialTime
	 * @param action
	 */
	public TimeoutThread(int initialTime, Action action) {
		this(initialTime, action, 1000);
	}

	/**
	 * 
	 * @param initialTime
	 *            - In Milliseconds
	 * @param action
	 *            - Action object
	 * @param interval
	 *            - in Milliseconds
	 */
	public TimeoutThread(int initialTime, Action action, int interval) {
		this.initialTime = initialTime;
		this.action = action;
		this.interval = interval;
	}

	/**
	 * Stops the timer and calls action onKilled()
	 */
	public void kill() {
		this.isRunning = false;
		if (action != null)
			action.onKilled();
	}

	@Override
	public void run() {
		this.isRunning = true;
		time = initialTime;
		// With initialTime of zero or below, onTimeout fires at once without any sleep.
		while (isRunning) {
			if (time <= 0) {
				isRunning = false;
				Log.d(TAG, "Time out");
				if (action != null)
					action.onTimeout();
				continue;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
			time -= interval;
			Log.d(TAG, "Timing");
		}
	}

	/**
	 * Object action interface
	 */
	public interface Action {
		/**
		 * After kill call
		 */
		public void onKilled();

		/**
		 * After timeout
		 */
		public void onTimeout();
	}
}
