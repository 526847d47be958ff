/*
 * Shows whether the device is on Wi-Fi, collects neighbour entries (IP, MAC, flag) from the local
 * network into mList, and runs a timed scan animation. initView asks for location permissions,
 * either straight away or through an explanatory dialog, and a grant leads to getMyWifiInfo. That
 * method toggles the connected and disconnected panels, sends UDP probes across the local subnet
 * with discover, and rebuilds mList with readArp. Two main-thread Handlers share num and mList:
 * handler re-runs getMyWifiInfo every 5 s and ends a scan after 10 s, and imgHandler cycles the
 * scan images, raising num according to mList's size. onDestroy empties both queues.
 */
package com.caldefen.fangkui.ui.activity.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.mumu.dialog.MMAlertDialog
import com.caldefen.fangkui.R
import com.caldefen.fangkui.base.BaseFragment
import com.caldefen.fangkui.bean.PublicBean
import com.caldefen.fangkui.ui.activity.Blue.BlueActivity
import com.caldefen.fangkui.ui.view.RadarView
import com.caldefen.fangkui.utils.Logger
import com.caldefen.fangkui.utils.MacUtil
import com.caldefen.fangkui.utils.SaveUtil
import com.caldefen.fangkui.utils.UDPThread
import com.caldefen.fangkui.utils.click
import com.caldefen.fangkui.utils.toast

import java.io.BufferedReader
import java.io.FileReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.ArrayList
import java.util.Locale

class Home1Fragment : BaseFragment() {
    /**
     * Scan counter shown in textNum. It is reset to 0 when a scan starts and raised only by
     * imgHandler cases 3 and 5, depending on mList's size.
     */
    var num = 0
    /**
     * Shell command used by readArp on Android Q and later. Each output line is split on
     * whitespace, with field 0 taken as the IP and field 4 as the MAC.
     */
    private var IP_CMD = "ip neighbor"

    companion object{
        fun newInstance():Home1Fragment
        {
            return Home1Fragment()
        }
    }


    override fun initView() {
        // The font is loaded from assets and applied to five text views. activity!! throws if the
        // fragment is not attached.
        val typeface = Typeface.createFromAsset(activity!!.assets, "fonts/douyu.ttf")
        requireView().findViewById<TextView>(R.id.text1).setTypeface(typeface)
        requireView().findViewById<TextView>(R.id.text2).setTypeface(typeface)
        requireView().findViewById<TextView>(R.id.text3).setTypeface(typeface)
        requireView().findViewById<TextView>(R.id.textNum).setTypeface(typeface)
        requireView().findViewById<TextView>(R.id.testingNo).setTypeface(typeface)
        // The !! throws if the flag is null. When the flag is true, permissions are requested only
        // from the dialog's confirming button, so the cancel path starts no Wi-Fi check and no
        // refresh chain.
        if(SaveUtil.dialog!!){
            // The confirming path also asks for CAMERA, so its onGranted continues only when
            // location and camera are all granted.
            MMAlertDialog.showDialog(activity, "提示", "\nAPP使用中会获取Wifi,定位和相机权限\n用于获取Wifi下的设备名单\n请允许权限申请并打开Wifi", "取消", "允许", false,
                { dialogInterface, i ->
                    //点击事件需要关闭弹框才写此代码
                    dialogInterface.dismiss()
                    //需要执行的代码
                   SaveUtil.dialog = true
                },
                { dialogInterface, i ->
                    SaveUtil.dialog = true
                    //需要执行的代码
                    XXPermissions.with(this)

                        // 申请单个权限
                        .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .permission(Manifest.permission.CAMERA)
                        .request(object : OnPermissionCallback {

                            // all is true only when every requested permission is granted. A
                            // partial grant does nothing, and no refresh chain is started.
                            override fun onGranted(permissions: List<String>, all: Boolean) {
                                if (all) {
                                    getMyWifiInfo()
                                }
                            }
                            // never marks a permanent denial, which sends the user to the app's
                            // system permission page. Any other denial only shows a toast and
                            // writes a log line.
                            override fun onDenied(permissions: List<String>, never: Boolean) {
                                if (never) {
                                    toast(this@Home1Fragment, "请打开定位权限")
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.startPermissionActivity(getActivity(), permissions)
                                } else {
                                    toast(this@Home1Fragment, "请打开定位权限")
                                    Logger.d("TAG","onDenied: +++++++++++1")
                                }
                            }
                        })
                    dialogInterface.dismiss()
                })
        } else {
            // This path requests only the two location permissions and skips the camera
            // permission.
            XXPermissions.with(this)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: List<String>, all: Boolean) {
                        if (all) {
                            getMyWifiInfo()
                        }
                    }

                    override fun onDenied(permissions: List<String>, never: Boolean) {
                        if (never) {
                            toast(this@Home1Fragment, "请打开定位权限")
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(getActivity(), permissions)
                        } else {
                            toast(this@Home1Fragment, "请打开定位权限")
                            Logger.d("TAG", "onDenied: +++++++++++1")
                        }
                    }
                })
        }
        // The settings icon opens UserActivity.
        requireView().findViewById<ImageView>(R.id.set_up).click({
            startActivity(Intent(activity, UserActivity::class.java))
        })

        // The start-scan button first re-checks location permissions. The animation and the
        // 10-second stop are queued only when every permission is granted.
        requireView().findViewById<ImageView>(R.id.home_bt).click({
            XXPermissions.with(this)

                // 申请单个权限
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(object : OnPermissionCallback {

                    override fun onGranted(permissions: List<String>, all: Boolean) {
                        if (all) {
                            getMyWifiInfo()
                            // what=2 starts the image cycle at once, and what=10 on handler ends
                            // the scan 10000 ms later. Between these, imgHandler swaps the image
                            // every second.
                            var message = Message()
                            message.what = 2
                            imgHandler.sendMessage(message)
                            var endMessage = Message()
                            endMessage.what = 10
                            handler.sendMessageDelayed(endMessage,10000)

                            //开始旋转
                            requireView().findViewById<RadarView>(R.id.radarView).start()
                            requireView().findViewById<LinearLayout>(R.id.testingLin).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.testingNo).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.home_bt).visibility = View.GONE
                            // The counter is cleared before the new cycle can raise it.
                            num = 0
                            requireView().findViewById<TextView>(R.id.textNum).setText("" + num)
                        }
                    }
                    override fun onDenied(permissions: List<String>, never: Boolean) {
                        if (never) {
                            toast(this@Home1Fragment, "请打开定位权限")
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(getActivity(), permissions)
                        } else {
                            toast(this@Home1Fragment, "请打开定位权限")
                            Logger.d("TAG","onDenied: +++++++++++1")
                        }
                    }
                })

        })

        // The close button re-checks permissions and refreshes the Wi-Fi state without starting
        // the scan animation.
        requireView().findViewById<ImageView>(R.id.home_close_bt).click({
            XXPermissions.with(this)
                // 申请单个权限
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(object : OnPermissionCallback {

                    override fun onGranted(permissions: List<String>, all: Boolean) {
                        if (all) {
                            getMyWifiInfo()
                        }
                    }
                    override fun onDenied(permissions: List<String>, never: Boolean) {
                        if (never) {
                            toast(this@Home1Fragment, "请打开位置权限")
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(getActivity(), permissions)
                        } else {
                            toast(this@Home1Fragment, "请打开位置权限")
                            Logger.d("TAG","onDenied: +++++++++++1")
                        }
                    }
                })
        })
    }

    /**
     * 获取链接wifi 信息
     *
     */
    @SuppressLint("WifiManagerLeak")
    fun getMyWifiInfo() {
        // activity!! throws if this runs while the fragment is detached.
        val wifiManager = activity!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            Logger.d(TAG,"ssid: +++++++++++++++++++${wifiInfo.ssid}")
            Logger.d(TAG,"ipAddress: +++++++++++++++++++${wifiInfo.ipAddress}")
            Logger.d(TAG,"txLinkSpeedMbps: +++++++++++++++++++${wifiInfo.txLinkSpeedMbps}")
            Logger.d(TAG,"rxLinkSpeedMbps: +++++++++++++++++++${wifiInfo.rxLinkSpeedMbps}")
            Logger.d(TAG,"networkId: +++++++++++++++++++${wifiInfo}")
            // && binds tighter than ||, so "not connected" means a null wifiInfo or all five
            // sentinel values together. For example, UNKNOWN_SSID with a non-zero ipAddress still
            // counts as connected.
            if (wifiInfo == null
                || wifiInfo.ssid == WifiManager.UNKNOWN_SSID
                && wifiInfo.ipAddress == 0
                && wifiInfo.txLinkSpeedMbps == -1
                && wifiInfo.rxLinkSpeedMbps == -1
                && wifiInfo.frequency == -1
            ) {

                requireView().findViewById<LinearLayout>(R.id.closeLin).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.openLin).visibility = View.GONE

            } else {
                requireView().findViewById<LinearLayout>(R.id.openLin).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.closeLin).visibility = View.GONE
                // discover probes every address on the local subnet, then readArp rebuilds mList
                // from the neighbour table. The same sequence is repeated once more.
                discover(MacUtil.getLocalIPAddress())
                readArp()
                requireView().findViewById<LinearLayout>(R.id.openLin).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.closeLin).visibility = View.GONE
                discover(MacUtil.getLocalIPAddress())
                readArp()

            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.closeLin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.openLin).visibility = View.GONE

        }
        var message = Message()
        message.what = 1
        // The handler's case 1 calls this method again. No message is queued while a what=1
        // message is pending, so all entry points share one refresh chain that repeats every 5 s.
        if (!handler.hasMessages(1)) handler.sendMessageDelayed(message, 5000L)
    }


    /**
     * Handler() with no Looper argument binds to the Looper of the thread that creates the
     * fragment. Case 1 drives the periodic refresh, and case 10 ends a scan.
     */
    var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    getMyWifiInfo()
                }
                10 -> {
                    // Opens BlueActivity with request code 2.
                    startActivityForResult(Intent(activity, BlueActivity::class.java), 2);
                    // This refresh is queued without the hasMessages check, so for a moment two
                    // what=1 messages can be pending. The first to fire sees the other and queues
                    // nothing, so the chain settles back to one.
                    var message = Message()
                    message.what = 1
                    sendMessageDelayed(message,1000)
                    // Removing every imgHandler message stops the 2→3→4→5 image loop before the
                    // idle image is restored.
                    imgHandler.removeCallbacksAndMessages(null);
                    Glide.with(activity!!).load(R.drawable.home_bg2).into(requireView().findViewById<ImageView>(R.id.openIV))
                    requireView().findViewById<RadarView>(R.id.radarView).stop()
                    requireView().findViewById<LinearLayout>(R.id.testingLin).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.testingNo).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.home_bt).visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * Cases 2→3→4→5→2 each repost the next code after 1 s, so one loop takes 4 s until case 10 of
     * handler clears this queue. With 12 entries in mList, num rises by 2 each loop. With 5
     * entries it rises by 1, and with 2 entries not at all.
     */
    var imgHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                2 -> {
                    Glide.with(activity!!).load(R.drawable.check_img1).into(requireView().findViewById<ImageView>(R.id.openIV))
                    var message = Message()
                    message.what = 3
                    sendMessageDelayed(message, 1000)
                }
                3 -> {
                    // mList holds whatever the latest readArp produced, so the counter follows the
                    // most recent refresh.
                    if(mList.size >= 3){
                        num = num + 1
                        requireView().findViewById<TextView>(R.id.textNum).setText("" + num)
                    }
                    Glide.with(activity!!).load(R.drawable.check_img2).into(requireView().findViewById<ImageView>(R.id.openIV))
                    var message = Message()
                    message.what = 4
                    sendMessageDelayed(message, 1000)
                }
                4 -> {
                    Glide.with(activity!!).load(R.drawable.check_img3).into(requireView().findViewById<ImageView>(R.id.openIV))
                    var message = Message()
                    message.what = 5
                    sendMessageDelayed(message, 1000)
                }
                5 -> {
                    if(mList.size > 10){
                        num = num + 1
                        requireView().findViewById<TextView>(R.id.textNum).setText("" + num)
                    }
                    Glide.with(activity!!).load(R.drawable.check_img4).into(requireView().findViewById<ImageView>(R.id.openIV))
                    var message = Message()
                    message.what = 2
                    sendMessageDelayed(message, 1000)
                }
                else -> {
                    // Any other what value restores the idle image and shows the start button
                    // again.
                    Glide.with(activity!!).load(R.drawable.home_bg2).into(requireView().findViewById<ImageView>(R.id.openIV))
                    requireView().findViewById<ImageView>(R.id.home_bt).visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * Rebuilt from scratch on each readArp call, so it holds only the latest snapshot of the
     * neighbour table.
     */
    private val mList: MutableList<PublicBean> = ArrayList()
    /**
     * Before Android Q it parses /proc/net/arp by fixed columns. From Q onwards it runs IP_CMD and
     * parses whitespace-separated fields. Exceptions raised inside a line are caught and drop only
     * that line.
     */
    private fun readArp() {
        mList.clear()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val bufferedReader = BufferedReader(FileReader("/proc/net/arp"))
            var line: String
            while (true) {
                line = bufferedReader.readLine() ?: break
                try {
                    line = line.trim { it <= ' ' }
                    // Lines shorter than 63 characters cannot hold the MAC slice that ends at
                    // index 63. The header line contains "IP" and is skipped by the next check.
                    if (line.length < 63) {
                        continue
                    }
                    if (line.uppercase(Locale.US).contains("IP")) {
                        continue
                    }
                    // Fixed column slices are used: IP from 0 to 17, flags from 29 to 32, and MAC
                    // from 41 to 63. Each slice is trimmed of padding.
                    var ip = line.substring(0, 17).trim { it <= ' ' }
                    var flag = line.substring(29, 32).trim { it <= ' ' }
                    var mac = line.substring(41, 63).trim { it <= ' ' }
                    // Entries whose MAC is all zeros are left out of the list.
                    if (mac.contains("00:00:00:00:00:00")) {
                        continue
                    }
                    mList.add(PublicBean(mac, ip, flag))
                } catch (e: Exception) {
                }
            }
            bufferedReader.close()
            return
        }
        try {
            // waitFor blocks the calling thread, here the main thread, until the command exits,
            // and only then is its output read.
            val proc = Runtime.getRuntime().exec(IP_CMD)
            proc.waitFor()
            // A non-zero exit releases the process and throws into the outer catch. mList then
            // stays empty, because it was cleared at the start.
            if (proc.exitValue() != 0) {
                proc.destroy()
                throw Exception("Unable to access ARP entries")
            }
            var line: String?
            val reader = BufferedReader(InputStreamReader(proc.inputStream, "UTF-8"))
            while (reader.readLine().also { line = it } != null) {
                try{
                val fields = line!!.split("\\s+".toRegex()).toTypedArray()
                if (fields.size <= 4) continue
                val ip = fields[0]
                val mac = fields[4]
                // The check drops link-local addresses (such as IPv6 fe80:: entries) and loopback
                // addresses. Entries from this path get a flag of 0.
                val address = InetAddress.getByName(ip)
                if (address.isLinkLocalAddress || address.isLoopbackAddress) {
                    continue
                }
                mList.add(PublicBean(mac, ip, 0))
            }catch (e: java.lang.Exception){
                }
            }
            reader.close()
            proc.destroy()
        }catch (e: java.lang.Exception){

        }
    }

    private fun discover(ip: String) {
        if ("" == ip) return
        val prefix = ip.substring(0, ip.lastIndexOf(".") + 1)
        var i = 0
        while (i <= 255) {
            UDPThread(prefix + i).start()
            i++
        }
    }
    /**
     * Layout inflated by BaseFragment for this screen.
     */
    override fun layoutId(): Int {
        return R.layout.layout_home_1
    }

    override fun initData() {

    }

    override fun start() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending refresh, scan-end and animation messages are dropped here, so they do not run
        // against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        imgHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
    }
}
