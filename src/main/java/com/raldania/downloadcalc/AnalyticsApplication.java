/*
 * Application subclass whose getTracker hands every caller the same analytics tracker;
 * synchronized keeps two threads from each building one on first use.
 */
package com.raldania.downloadcalc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

	// the app's one tracker
	private Tracker tracker;

	/**
	 * Made on first use, then shared by every screen.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		}
		return tracker;
	}
}
