package com.caldefen.fangkui.base

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates [layoutId] and, once the view exists, runs [initView], [initData] and [start].
 */
abstract class BaseFragment : Fragment() {
    val TAG: String = javaClass.simpleName

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun start()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
        start()
    }

    /** The framework's Fragment has no requireView(): the view, or an error while there is none. */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view")
    }
}
