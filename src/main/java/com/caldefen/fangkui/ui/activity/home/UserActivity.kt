package com.caldefen.fangkui.ui.activity.home

import android.app.Activity

/** Opened by the settings icon; its title comes from the manifest. */
class UserActivity : Activity()
