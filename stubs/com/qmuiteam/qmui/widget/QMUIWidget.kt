// Stand-in for QMUI 1.x's QMUITabSegment and QMUIViewPager (not served): text tabs bound to a ViewPager.
package com.qmuiteam.qmui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class QMUIViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)

class QMUITabSegment(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    class Tab(val text: String)

    private val row = LinearLayout(context).also { addView(it) }
    private var normalColor = 0
    private var selectedColor = 0
    private var pager: ViewPager? = null

    fun setDefaultNormalColor(color: Int) { normalColor = color }

    fun setDefaultSelectedColor(color: Int) { selectedColor = color }

    fun addTab(tab: Tab) {
        val i = row.childCount
        val view = TextView(context)
        view.text = tab.text
        view.setPadding(30, 20, 30, 20)
        view.setOnClickListener { pager?.currentItem = i }
        row.addView(view)
    }

    /**
     * useAdapterTitle is ignored and no tabs come from the adapter; QMUI's own segment builds its
     * tabs from the page titles when it is true.
     */
    fun setupWithViewPager(viewPager: ViewPager, useAdapterTitle: Boolean) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = mark(position)
        })
    }

    fun notifyDataChanged() = mark(pager?.currentItem ?: 0)

    private fun mark(position: Int) {
        for (i in 0 until row.childCount) (row.getChildAt(i) as TextView).setTextColor(if (i == position) selectedColor else normalColor)
    }
}
