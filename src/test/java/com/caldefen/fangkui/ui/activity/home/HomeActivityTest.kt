package com.caldefen.fangkui.ui.activity.home

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.caldefen.fangkui.R
import com.caldefen.fangkui.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs in the test JVM's own network namespace (src/test/netns/bin/java). */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val location = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    private lateinit var activity: Activity

    @Before
    fun resetFlag() {
        SaveUtil.dialog = true
    }

    private fun start() {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun click(button: View) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogButton(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which)

    private fun wifi() = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*location.toTypedArray())

    /** Answers the stand-in's permission request as the system would; returns the names asked for. */
    private fun answer(granted: (String) -> Boolean): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity // the same request, off the list of all started
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        names.filter(granted).forEach { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(it) }
        val results = names.map { if (granted(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()))
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }

    private fun checkedWifi() = view(R.id.closeLin).visibility == View.VISIBLE

    @Test
    fun startShowsHomeScreenInAssetFontWithExplanationDialog() {
        start()
        assertTrue(activity.fragmentManager.findFragmentById(android.R.id.content) is Home1Fragment)
        val fonts = listOf(R.id.text1, R.id.text2, R.id.text3, R.id.textNum, R.id.testingNo).map { (view(it) as TextView).typeface }
        assertNotSame(Typeface.DEFAULT, fonts[0])
        fonts.forEach { assertSame(fonts[0], it) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("提示", shadowOf(dialog).title)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("允许", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun dialogCancelDismissesAndAllowAsksForLocationAndCamera() {
        start()
        click(dialogButton(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(true, SaveUtil.dialog)

        start()
        wifi().setWifiEnabled(false)
        click(dialogButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(location + Manifest.permission.CAMERA, answer { true })
        assertTrue(checkedWifi())
    }

    @Test
    fun dialogAllowWithSomeGrantedChecksNoWifi() {
        start()
        wifi().setWifiEnabled(false)
        click(dialogButton(AlertDialog.BUTTON_POSITIVE))
        answer { it != Manifest.permission.CAMERA }
        assertFalse(checkedWifi())
    }

    @Test
    fun directRequestAsksForLocationOnly() {
        SaveUtil.dialog = false
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        wifi().setWifiEnabled(false)
        assertEquals(location, answer { true })
        assertTrue(checkedWifi())
    }

    @Test
    fun retryAsksForLocation() {
        start()
        wifi().setWifiEnabled(false)
        click(view(R.id.home_close_bt))
        assertEquals(location, answer { true })
        assertTrue(checkedWifi())
    }

    @Test
    fun settingsOpensUserActivity() {
        start()
        click(view(R.id.set_up))
        assertEquals(UserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusalToastsAndRefusalForGoodOpensDetailsPage() {
        SaveUtil.dialog = false
        start()
        location.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answer { false }
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        location.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        click(view(R.id.home_close_bt))
        answer { false }
        assertEquals("请打开位置权限", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
    }
}
