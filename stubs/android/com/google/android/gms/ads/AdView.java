/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads banner), which can't be had
 * here. No ad service is rebuilt: a load is answered as one with no fill would be, so the view
 * never has an ad and takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No fill: the view stays empty. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An empty ad slot takes no room.
        setMeasuredDimension(0, 0);
    }
}
