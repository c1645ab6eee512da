// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics):
// hands out trackers that keep the hits they are sent in memory.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker t = mTrackers.get(trackingId);
		if (t == null) {
			t = new Tracker(trackingId);
			mTrackers.put(trackingId, t);
		}
		return t;
	}
}
