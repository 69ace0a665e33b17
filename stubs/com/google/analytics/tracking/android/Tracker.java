// Stand-in for Google Analytics v3's Tracker (the analytics server is not had here): a hit is made of the
// tracker's fields and the sent map, and written to the log (tag "GAV3") in place of the server; with dry run
// on, it is dropped.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String propertyId) {
        this.analytics = analytics;
        fields.put("&tid", propertyId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        if (analytics.isDryRun()) {
            return;
        }
        Map<String, String> hit = new LinkedHashMap<String, String>(fields);
        hit.putAll(params);
        Log.i("GAV3", "hit " + hit);
    }
}
