/*
 * Extension helpers that turn sizes into pixels and check network and installed packages, each
 * reading from the Context or Activity it is called on.
 */
package com.quabevan.theme

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager

// That share of the screen's height, in pixels
fun Float.toRatio(context: Context): Int = (this * context.resources.displayMetrics.heightPixels).toInt()

/**
 * Scales dp by the system density and truncates, so 10 at density 2.75 gives 27.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Activity.checkInternet(): Boolean {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivity.activeNetworkInfo?.isConnected == true
}

fun Activity.isInstalled(pname: String): Boolean {
    return try {
        packageManager.getPackageInfo(pname, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
