/*
 * Forwards every click on the attached view to appUi.applyTheme().
 */
package com.quabevan.theme

import android.view.View

internal class ApplyClickListener(private val appUi: AppUi) : View.OnClickListener {

    override fun onClick(v: View) {
        appUi.applyTheme()
    }

}
