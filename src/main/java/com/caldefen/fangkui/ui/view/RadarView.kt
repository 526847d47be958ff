/*
 * Draws a green ring with one radius line and spins the whole view through its rotation property,
 * one full turn every 2 s, looping until it is stopped.
 */
package com.caldefen.fangkui.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * A radar ring with one sweep line; [start] sets the view turning and [stop] halts it.
 */
class RadarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    /**
     * Animates the View's own rotation, so the line turns while onDraw stays the same; cancel
     * leaves the angle where it was.
     */
    private val sweep = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
        duration = 2000
        repeatCount = ObjectAnimator.INFINITE
        interpolator = LinearInterpolator()
    }

    override fun onDraw(canvas: Canvas) {
        // Subtracting the stroke width keeps the ring inside the bounds: on a 200×100 view the
        // radius is 50 − 4 = 46.
        val radius = Math.min(width, height) / 2f - paint.strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        canvas.drawLine(width / 2f, height / 2f, width / 2f, height / 2f - radius, paint)
    }

    fun start() {
        sweep.start()
    }

    fun stop() {
        sweep.cancel()
    }
}
