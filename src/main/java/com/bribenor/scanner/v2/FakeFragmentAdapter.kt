/*
 * Feeds a pager from a caller-supplied list: the page count is the list size, and each position
 * returns that list's existing fragment.
 */
package com.bribenor.scanner.v2

import androidx.fragment.app.FragmentManager
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter

class FakeFragmentAdapter(fm: FragmentManager, var fmList: List<FakeFragment>) : QMUIFragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return fmList.size
    }

    override fun createFragment(position: Int): QMUIFragment {
        return fmList[position]
    }
}
