// Stand-in for the ad SDK: a load answers one placeholder ad, shown in a dialog.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

class TTAdNative(private val context: Context) {
    interface NativeExpressAdListener {
        fun onError(code: Int, message: String?)
        fun onNativeExpressAdLoad(ad: MutableList<TTNativeExpressAd>?)
    }

    /**
     * Answers synchronously with one locally built ad and never calls onError; the real SDK
     * fetches ads over the network and answers later.
     */
    fun loadInteractionExpressAd(listener: NativeExpressAdListener) = listener.onNativeExpressAdLoad(mutableListOf(TTNativeExpressAd(context)))
}

class TTNativeExpressAd(context: Context) {
    interface AdInteractionListener {
        fun onAdDismiss()
        fun onAdClicked(view: View?, type: Int)
        fun onAdShow(view: View?, type: Int)
        fun onRenderFail(view: View?, msg: String?, code: Int)
        fun onRenderSuccess(view: View?, width: Float, height: Float)
    }

    private var listener: AdInteractionListener? = null
    private val view = TextView(context).apply {
        text = "AD"
        setBackgroundColor(Color.rgb(251, 140, 0))
    }

    fun setExpressInteractionListener(listener: AdInteractionListener) { this.listener = listener }

    fun render() = listener?.onRenderSuccess(view, 300f, 300f)

    fun showInteractionExpressAd(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.setContentView(view)
        dialog.show()
        listener?.onAdShow(view, 0)
    }
}
