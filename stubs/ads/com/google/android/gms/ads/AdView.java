// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an empty banner view
// that only logs the requests it is asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdStandIn", "AdView.loadAd " + request);
    }
}
