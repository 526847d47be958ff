// Stand-in for the XXPermissions library's callback, which no reachable registry serves.
package com.hjq.permissions

interface OnPermissionCallback {
    /** [permissions] were granted; [all] tells whether every one asked for was. */
    fun onGranted(permissions: List<String>, all: Boolean)

    /** [permissions] were refused; [never] tells whether the system will no longer ask. */
    fun onDenied(permissions: List<String>, never: Boolean)
}
