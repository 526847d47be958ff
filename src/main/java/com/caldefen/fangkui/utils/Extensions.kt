/*
 * Small helpers: a lambda click listener and a short toast shown through a fragment's activity.
 */
package com.caldefen.fangkui.utils

import android.app.Fragment
import android.view.View
import android.widget.Toast

fun View.click(action: () -> Unit) {
    setOnClickListener { action() }
}

fun toast(fragment: Fragment, text: String) {
    Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show()
}
