/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics), which can't be had
 * here. Only the screen-view hit the app sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /** Key of a hit's type. */
    public static final String HIT_TYPE = "hitType";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }
}
