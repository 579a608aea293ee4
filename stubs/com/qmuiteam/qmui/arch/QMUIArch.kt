// Stand-in for QMUI 1.x's arch classes (not served), on androidx.
package com.qmuiteam.qmui.arch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Declares only the container id; QMUI's own activity also manages a fragment back stack there.
 */
abstract class QMUIFragmentActivity : AppCompatActivity() {
    abstract fun getContextViewId(): Int
}

abstract class QMUIFragment : Fragment() {
    abstract fun onCreateView(): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = onCreateView()
}

abstract class QMUIFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    abstract fun createFragment(position: Int): QMUIFragment

    override fun getItem(position: Int): Fragment = createFragment(position)
}
