// Stand-in for the StartApp SDK (not served by any registry here): logs its start only.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i("AdStandIn", "StartAppSDK.init " + appId + " returnAds=" + returnAds);
    }
}
