/*
 * Activity that passes its saved state to an AppUi and runs the default back action only when
 * shouldExit returns true.
 */
package com.quabevan.theme.beautiful.nature

import android.app.Activity
import android.os.Bundle
import com.quabevan.theme.AppUi

class Launcher : Activity() {
    /**
     * Built on first use in onCreate, after super.onCreate has run.
     */
    private val themeView by lazy { AppUi(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeView.create(savedInstanceState)
    }

    override fun onBackPressed() {
        if (themeView.shouldExit()) {
            super.onBackPressed()
        }
    }
}
