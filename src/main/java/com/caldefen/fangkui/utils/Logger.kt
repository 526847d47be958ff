/*
 * Sends debug messages to the Android log under the caller's tag.
 */
package com.caldefen.fangkui.utils

import android.util.Log

object Logger {
    fun d(tag: String, text: String) {
        Log.d(tag, text)
    }
}
