// Stand-in for AdMob's interstitial (an ad service, not rebuilt): no ad is served here, so a load
// never reaches the listener's onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * The listener is dropped; AdMob would call onAdFailedToLoad.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.d("admob", "no ad for " + mAdUnitId);
    }

    public void show() {
    }
}
