/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics), which can't be
 * had here. It sends nothing anywhere: its trackers keep the hits they are given (Tracker.getHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** A tracker for the given tracker configuration (an xml resource id). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
