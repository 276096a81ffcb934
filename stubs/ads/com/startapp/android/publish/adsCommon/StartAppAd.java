// Stand-in for the StartApp SDK (not served by any registry here): logs instead of showing ads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void disableSplash() {
        Log.i("AdStandIn", "StartAppAd.disableSplash");
    }

    public static void showAd(Context context) {
        Log.i("AdStandIn", "StartAppAd.showAd");
    }
}
