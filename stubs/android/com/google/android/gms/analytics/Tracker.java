/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics), which can't be had
 * here. It sends nothing anywhere; it keeps every hit it was given, with the screen name set at the
 * time, so that they can be read back with getHits().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Key under which a kept hit holds the screen name that was set when it was sent. */
    public static final String SCREEN_NAME = "screenName";

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        if (screenName != null) {
            kept.put(SCREEN_NAME, screenName);
        }
        hits.add(kept);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(hits);
    }
}
