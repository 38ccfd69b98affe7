// Stand-in for the analytics SDK, which no registry here serves: trackers keep their hits here and
// send nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	/**
	 * Ignores the tracking ID, which the real SDK binds to the new tracker.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
