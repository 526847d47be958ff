/*
 * Shows Home1Fragment as the whole content of this launcher activity.
 */
package com.caldefen.fangkui.ui.activity.home

import android.app.Activity
import android.os.Bundle

/** The launcher activity: it shows the home screen. */
class HomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored state already holds the fragment, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, Home1Fragment.newInstance()).commit()
        }
    }
}
