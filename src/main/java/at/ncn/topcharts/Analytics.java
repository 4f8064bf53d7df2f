/*
 * Lazily creates and caches one Tracker per TrackerName, each built with the ga_trackingId string,
 * so every screen asking for APP_TRACKER shares a single instance.
 */
package at.ncn.topcharts;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Holds one analytics Tracker per TrackerName; the screens get theirs through getApplication().
 */
public class Analytics extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so two first calls can't each create a tracker and store one over the other.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }
}
