// Stand-in for the MMAlertDialog library, which no reachable registry serves: it shows an
// AlertDialog with a title, a message and two buttons.
package com.mumu.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object MMAlertDialog {
    @JvmStatic
    fun showDialog(
        context: Context, title: String, message: String, leftText: String, rightText: String, cancelable: Boolean,
        leftListener: DialogInterface.OnClickListener, rightListener: DialogInterface.OnClickListener
    ): AlertDialog {
        return AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setNegativeButton(leftText, leftListener).setPositiveButton(rightText, rightListener)
            .setCancelable(cancelable).show()
    }
}
