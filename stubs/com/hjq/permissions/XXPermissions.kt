// Stand-in for the XXPermissions library, which no reachable registry serves: it checks each
// permission, asks the system through a hidden fragment when one is missing, and reports the answer.
package com.hjq.permissions

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

class XXPermissions private constructor(private val fragment: Fragment) {
    private val permissions = ArrayList<String>()

    fun permission(permission: String): XXPermissions {
        permissions.add(permission)
        return this
    }

    fun request(callback: OnPermissionCallback) {
        val activity = fragment.activity
        if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onGranted(permissions, true)
            return
        }
        val request = RequestFragment()
        request.permissions = permissions
        request.callback = callback
        activity.fragmentManager.beginTransaction().add(request, null).commitAllowingStateLoss()
    }

    /** Asks the system for the permissions and hands its answer to the callback. */
    class RequestFragment : Fragment() {
        var permissions: List<String> = emptyList()
        var callback: OnPermissionCallback? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions.toTypedArray(), 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, names: Array<String>, results: IntArray) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            val granted = permissions.filter { results.getOrNull(names.indexOf(it)) == PackageManager.PERMISSION_GRANTED }
            val denied = permissions - granted
            if (granted.isNotEmpty()) {
                callback?.onGranted(granted, denied.isEmpty())
            }
            if (denied.isNotEmpty()) {
                callback?.onDenied(denied, denied.any { !activity.shouldShowRequestPermissionRationale(it) })
            }
        }
    }

    companion object {
        @JvmStatic
        fun with(fragment: Fragment): XXPermissions = XXPermissions(fragment)

        /** Opens the app's own details page in the system settings. */
        @JvmStatic
        fun startPermissionActivity(activity: Activity, permissions: List<String>) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
    }
}
