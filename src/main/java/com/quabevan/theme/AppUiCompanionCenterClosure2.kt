package com.quabevan.theme

import android.view.View

internal class AppUiCompanionCenterClosure2(private val appUi: AppUi) : View.OnClickListener {

    override fun onClick(v: View) {
        appUi.button()
    }

}
