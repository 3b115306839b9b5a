// Stand-in for Google Mobile Ads' banner AdView: a plain, empty view that holds the banner's
// place. There is no ad service here, so no banner is ever shown in it.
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
        Log.i("AdView", "loadAd " + request + " (no ad service)");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
