// Stand-in for the StartApp ad SDK's banner: there is no ad network here, so every ad fails.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.view.View

interface BannerListener {
    fun onReceiveAd(view: View?)
    fun onFailedToReceiveAd(view: View?)
    fun onImpression(view: View?)
    fun onClick(view: View?)
}

class Banner(context: Context) : View(context) {
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    fun loadAd() {
        listener?.onFailedToReceiveAd(this)
    }
}
