// Stand-in for Google Analytics v3's GoogleAnalytics (the library is not served and the analytics server is not
// had here): one per app, one Tracker per property id, and the dry-run switch that stops hits being sent.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private boolean dryRun = false;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String propertyId) {
        Tracker tracker = trackers.get(propertyId);
        if (tracker == null) {
            tracker = new Tracker(this, propertyId);
            trackers.put(propertyId, tracker);
        }
        return tracker;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }
}
