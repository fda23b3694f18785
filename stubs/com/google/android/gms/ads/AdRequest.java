/*
 * Stand-in for AdMob's ad request (play-services-ads, which the registry does not serve); see AdView.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
