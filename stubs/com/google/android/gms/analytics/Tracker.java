// Stand-in for the analytics client's Tracker: it writes each hit to the log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit under the tag "Tracker", with the tracking id and the current screen name. */
    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        params.put("tid", trackingId);
        params.put("cd", screenName);
        Log.i("Tracker", params.toString());
    }
}
