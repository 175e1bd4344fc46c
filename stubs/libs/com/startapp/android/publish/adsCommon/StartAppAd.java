// Stand-in for StartApp's full-screen ad (an ad service, not rebuilt): no ad is served here, so every
// load reports a failure to its listener.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(this);
    }

    /**
     * Shows nothing; StartApp's showAd displays a loaded ad.
     */
    public void showAd() {
    }
}
