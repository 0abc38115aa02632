// Stand-in for the StartApp ad SDK: there is no ad network here, so nothing is set up or shown.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun init(context: Context, appId: String, returnAds: Boolean) {}
}

object StartAppAd {
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {}
}
