// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an interstitial that
// counts as loaded once loadAd was called, logs instead of showing, and then reports it closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Makes no onAdLoaded or onAdFailedToLoad call, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdStandIn", "InterstitialAd.loadAd " + adUnitId + " " + request);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("AdStandIn", "InterstitialAd.show " + adUnitId);
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
