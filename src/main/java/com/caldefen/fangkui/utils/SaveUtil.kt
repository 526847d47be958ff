package com.caldefen.fangkui.utils

object SaveUtil {
    /** Whether the explanation dialog comes before the permission request: true until set. */
    var dialog: Boolean? = true
}
