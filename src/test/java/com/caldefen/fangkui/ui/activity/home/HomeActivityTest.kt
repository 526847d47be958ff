package com.caldefen.fangkui.ui.activity.home

import android.app.AlertDialog
import android.graphics.Typeface
import android.widget.TextView
import com.caldefen.fangkui.R
import com.caldefen.fangkui.utils.SaveUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun resetFlag() {
        SaveUtil.dialog = true
    }

    @Test
    fun startShowsHomeScreenInAssetFontWithExplanationDialog() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(activity.fragmentManager.findFragmentById(android.R.id.content) is Home1Fragment)
        val labels = listOf(R.id.text1, R.id.text2, R.id.text3, R.id.textNum, R.id.testingNo)
            .map { activity.findViewById<TextView>(it).typeface }
        assertNotSame(Typeface.DEFAULT, labels[0])
        labels.forEach { assertSame(labels[0], it) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("提示", org.robolectric.Shadows.shadowOf(dialog).title)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertEquals("允许", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}
