/*
 * Renders the history from the host MainActivity's resultDao as one text block, each entry its
 * type name over its result with a blank line between entries, or a fixed placeholder when empty.
 * onHiddenChanged covers show and hide switching, where onViewCreated does not run again.
 */
package com.bribenor.scanner.v2.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bribenor.scanner.R
import com.bribenor.scanner.v2.MainActivity

/**
 * The recognition history, read again each time the page is shown.
 */
class MineFragment : Fragment(R.layout.fragment_mine) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showHistory()

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) showHistory()
    }

    private fun showHistory() {
        val history = (activity as MainActivity).resultDao!!.list()
        view?.findViewById<TextView>(R.id.tv_history)?.text =
            if (history.isEmpty()) "暂无识别记录" else history.joinToString("\n\n") { it.typeName + "\n" + it.result }
    }
}
