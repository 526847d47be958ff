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
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caldefen.fangkui.R
import com.caldefen.fangkui.ui.activity.Blue.BlueActivity
import com.caldefen.fangkui.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Runs in the test JVM's own network namespace (src/test/netns/bin/java). */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * These are the two location permissions in the order they are asked for; answer() returns
     * names in request order, and the asserts compare whole lists.
     */
    private val location = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var activity: Activity

    @Before
    fun resetFlag() {
        // SaveUtil.dialog is an object field shared by the whole process, so a test that sets it
        // to false would otherwise change how the next test starts.
        SaveUtil.dialog = true
    }

    private fun start() {
        // setup() carries the activity through create, start, resume and first layout, so the
        // fragment's onViewCreated chain has already run when this returns.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity = controller.get()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun click(button: View) {
        button.performClick()
        // idle() runs all main-looper work that is already due, such as what the click posted,
        // without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This takes the newest dialog, so after a second start() it is that activity's dialog and not
     * the first one's.
     */
    private fun dialogButton(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which)

    private fun wifi() = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Moves the clock on in 10 ms steps, so that the screen's frames come as they would in real time. */
    private fun advance(millis: Long) = repeat((millis / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    /**
     * Grants at application level, so a later checkSelfPermission call in XXPermissions.request
     * sees these as held.
     */
    private fun grant(names: List<String>) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names.toTypedArray())

    /** Answers the stand-in's permission request as the system would; returns the names asked for. */
    private fun answer(granted: (String) -> Boolean): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Taking it off the list keeps later nextStartedActivity checks, such as the settings-page
        // assert, from seeing this request.
        shadowOf(activity).nextStartedActivity // the same request, off the list of all started
        // The !! fails the test here if no permission request was started.
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting before the result arrives lets a later checkSelfPermission agree with what the
        // callback was told.
        grant(names.filter(granted))
        // Results line up with names by index; with location granted and camera refused, this
        // gives GRANTED, GRANTED, DENIED.
        val results = names.map { if (granted(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Delivering the result for the same intent routes it to the fragment's
        // onRequestPermissionsResult, which splits the names into onGranted and onDenied.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()))
        // Runs the work the callbacks queued before the caller makes its asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun image(id: Int) = shadowOf((view(id) as ImageView).drawable).createdFromResId

    /** Starts with location granted, so the Wi-Fi check probes the subnet, and waits for the ARP answers. */
    private fun startProbed() {
        SaveUtil.dialog = false
        grant(location)
        start()
        // The wait is wall-clock time, not looper time, because the ARP answers come in outside
        // the paused looper clock.
        Thread.sleep(1500)
    }

    private fun closedPanelShown() = view(R.id.closeLin).visibility == View.VISIBLE

    @Test
    fun startShowsHomeScreenInAssetFontWithExplanationDialog() {
        start()
        assertTrue(activity.fragmentManager.findFragmentById(android.R.id.content) is Home1Fragment)
        // Five text views must share one typeface that is not the default, so every one of them
        // uses the same loaded font.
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
        // Cancel must neither start a request nor clear the flag, so the dialog comes back on the
        // next start.
        click(dialogButton(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(true, SaveUtil.dialog)

        start()
        // Wi-Fi is turned off so that the check after the grant shows the closed panel, which the
        // last assert looks for.
        wifi().setWifiEnabled(false)
        click(dialogButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // When the request goes through the dialog, CAMERA is asked for after the two location
        // permissions.
        assertEquals(location + Manifest.permission.CAMERA, answer { true })
        assertTrue(closedPanelShown())
    }

    @Test
    fun dialogAllowWithSomeGrantedChecksNoWifi() {
        start()
        wifi().setWifiEnabled(false)
        click(dialogButton(AlertDialog.BUTTON_POSITIVE))
        answer { it != Manifest.permission.CAMERA }
        assertFalse(closedPanelShown())
    }

    @Test
    fun directRequestAsksForLocationOnly() {
        SaveUtil.dialog = false
        start()
        // With the flag false, no dialog is shown and the location request goes out straight from
        // start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        wifi().setWifiEnabled(false)
        assertEquals(location, answer { true })
        assertTrue(closedPanelShown())
    }

    @Test
    fun retryAsksForLocation() {
        start()
        wifi().setWifiEnabled(false)
        // The retry button asks for location only, without camera, even while the flag is still
        // true.
        click(view(R.id.home_close_bt))
        assertEquals(location, answer { true })
        assertTrue(closedPanelShown())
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
        // The data is the package URI that Uri.fromParts builds for the app's details page.
        assertEquals("package:" + activity.packageName, settings.dataString)
    }

    @Test
    fun wifiCheckShowsPanelsProbesSubnetAndRepeats() {
        startProbed()
        wifi().setWifiEnabled(false)
        // One 5 s period with Wi-Fi off lets the repeating check show the closed panel and hide
        // the open one.
        advance(5000)
        assertTrue(closedPanelShown())
        assertEquals(View.GONE, view(R.id.openLin).visibility)
        wifi().setWifiEnabled(true)
        advance(5000)
        assertEquals(View.VISIBLE, view(R.id.openLin).visibility)
        assertFalse(closedPanelShown())
        // Reads the namespace's live neighbour table; hosts 2 to 12 must each have a link-layer
        // address, which shows that the subnet probe reached them.
        val table = Runtime.getRuntime().exec("ip neighbor").inputStream.bufferedReader().readLines()
        (2..12).forEach { host -> assertTrue(table.any { it.startsWith("10.77.0.$host dev") && "lladdr" in it }) }

        // Taps add no refresh chain of their own: one check per 5 s, whatever came before.
        repeat(2) { click(view(R.id.home_close_bt)) }
        // Clearing the log first means the count sees only the checks in the next 5 s, each of
        // which logs a line starting with "ssid:".
        ShadowLog.clear()
        advance(5000)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.startsWith("ssid:") })
    }

    @Test
    fun wifiOnButNotConnectedShowsClosedPanel() {
        startProbed()
        // A WifiInfo with speeds and frequency of −1 models Wi-Fi that is on but not associated,
        // and the check is expected to show the closed panel for it.
        val unknown = WifiInfo()
        unknown.setTxLinkSpeedMbps(-1)
        unknown.setRxLinkSpeedMbps(-1)
        unknown.setFrequency(-1)
        shadowOf(wifi()).setConnectionInfo(unknown)
        advance(5000)
        assertTrue(closedPanelShown())
    }

    /** Taps home_bt. Frames then come only as the clock moves: each turn of the radar would move it on. */
    private fun scan() {
        // With the choreographer paused, frames come only as advance() moves the clock, so the
        // radar's angle follows the test's time.
        ShadowChoreographer.setPaused(true)
        // There is no idle() here, so the panels and count are checked before any posted work
        // runs.
        view(R.id.home_bt).performClick()
    }

    @Test
    fun scanCountsNeighboursWhileRadarTurnsThenOpensResults() {
        startProbed()
        scan()
        assertEquals(View.VISIBLE, view(R.id.testingLin).visibility)
        assertEquals(View.GONE, view(R.id.testingNo).visibility)
        assertEquals(View.GONE, view(R.id.home_bt).visibility)
        assertEquals("0", text(R.id.textNum))
        val radar = view(R.id.radarView)
        // After 0.5 s the first check image is shown and the radar has turned; the images then
        // step once a second, at 1.5, 2.5 and 3.5 s.
        advance(500)
        assertEquals(R.drawable.check_img1, image(R.id.openIV))
        assertNotEquals(0f, radar.rotation)
        advance(1000)
        // The count goes up over time: 1 neighbour by 1.5 s and 2 by 3.5 s.
        assertEquals("1", text(R.id.textNum))
        assertEquals(R.drawable.check_img2, image(R.id.openIV))
        advance(1000)
        assertEquals(R.drawable.check_img3, image(R.id.openIV))
        advance(1000)
        assertEquals("2", text(R.id.textNum))
        assertEquals(R.drawable.check_img4, image(R.id.openIV))
        // Another 6.5 s brings the total to 10 s, by which time the scan has ended: BlueActivity
        // starts with request code 2, the count reads 5, home_bg2 is shown and the scan button is
        // back.
        advance(6500)
        val result = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BlueActivity::class.java.name, result.intent.component!!.className)
        assertEquals(2, result.requestCode)
        assertEquals("5", text(R.id.textNum))
        assertEquals(R.drawable.home_bg2, image(R.id.openIV))
        assertEquals(View.GONE, view(R.id.testingLin).visibility)
        assertEquals(View.VISIBLE, view(R.id.testingNo).visibility)
        assertEquals(View.VISIBLE, view(R.id.home_bt).visibility)
        // The radar must keep its angle as the clock runs on, showing that the sweep was stopped,
        // while the Wi-Fi check still runs.
        val angle = radar.rotation
        wifi().setWifiEnabled(false)
        advance(1000)
        assertEquals(angle, radar.rotation)
        assertTrue(closedPanelShown())
    }

    @Test
    fun belowApi29TheTableComesFromProcNetArp() {
        // SDK 28 makes the table come from /proc/net/arp instead of ip neighbor, and after 3.5 s
        // the count must still read 2, as it does on the newer path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            startProbed()
            scan()
            advance(3500)
            assertEquals("2", text(R.id.textNum))
        } finally {
            // SDK_INT is a static field that later tests share, so it is put back even when an
            // assert fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun leavingDropsPendingRefreshAndScanEnd() {
        startProbed()
        scan()
        // The activity is destroyed during a scan; 15 s later no BlueActivity may start, so the
        // pending refresh and scan end must have been dropped.
        controller.pause().stop().destroy()
        advance(15000)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
