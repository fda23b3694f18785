/*
 * Stand-in for AdMob's banner view (play-services-ads, which the registry does not serve). Ads are
 * an outside service that is not rebuilt: the view is a plain grey box labelled "AD" that shows
 * where the banner goes; loadAd fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setContentDescription("ad " + adUnitId);
    }
}
