package com.bribenor.scanner.ad

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTAdNative

object AdSdk {
    fun getInstance() = this

    // Loads an interstitial express ad for the listener when show is true.
    fun showInterAd(activity: Activity, listener: TTAdNative.NativeExpressAdListener, show: Boolean) {
        if (show) TTAdNative(activity).loadInteractionExpressAd(listener)
    }
}
