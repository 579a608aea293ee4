/*
 * A pager page that only displays a title passed in its arguments under "title" and can fade that
 * title away. onCreate reads the argument, onViewCreated shows it and keeps the view so
 * updateAlpha can animate it later.
 */
package com.bribenor.scanner.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.widget.TextView
import com.bribenor.scanner.R
import com.qmuiteam.qmui.arch.QMUIFragment

class FakeFragment : QMUIFragment() {
    var title: String? = null
    var titleView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString("title")
    }

    override fun onCreateView(): View {
        return LayoutInflater.from(context).inflate(R.layout.fragment_fake_layout, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(R.id.tv_title)
        view.findViewById<TextView>(R.id.tv_title).text = title
    }

    /**
     * Fades the title from opaque to invisible over 1000 ms, speeding up; fillAfter leaves it
     * invisible afterwards. Before onViewCreated runs, titleView is null and this does nothing.
     */
    fun updateAlpha() {
        val animation = AlphaAnimation(1f, 0f)
        animation.interpolator = AccelerateInterpolator()
        animation.duration = 1000
        animation.fillAfter = true
        titleView?.startAnimation(animation)
    }
}
