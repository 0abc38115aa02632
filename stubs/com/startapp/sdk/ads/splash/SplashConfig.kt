// Stand-in for the StartApp ad SDK's splash settings; the stand-in shows no splash.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { ASHEN_SKY }

    fun setTheme(theme: Theme): SplashConfig = this

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
