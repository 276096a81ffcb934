// Stand-in for the Google Mobile Ads SDK (not served by any registry here): logs its start only.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("AdStandIn", "MobileAds.initialize " + appId);
    }
}
