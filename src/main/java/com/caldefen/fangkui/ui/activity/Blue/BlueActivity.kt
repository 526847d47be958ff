package com.caldefen.fangkui.ui.activity.Blue

import android.app.Activity

/** Opened when a scan ends; its title comes from the manifest. */
class BlueActivity : Activity()
