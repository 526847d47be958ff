// Stand-in for the Glide image library (its own dependencies are androidx AARs that are not served
// here): it puts a drawable resource into an ImageView.
package com.bumptech.glide

import android.app.Activity
import android.content.Context
import android.widget.ImageView

class Glide private constructor(private val context: Context) {
    private var resourceId = 0

    fun load(resourceId: Int): Glide {
        this.resourceId = resourceId
        return this
    }

    fun into(view: ImageView) {
        view.setImageDrawable(context.getDrawable(resourceId))
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): Glide = Glide(activity)
    }
}
