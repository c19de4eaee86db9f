package com.privaria.golfer.ui.swing_setup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 adapter over the swing setup pages; each position shows the page at that index of
 * the list.
 */
class SetupPageAdapter(fragment: Fragment, private val pages: List<Fragment>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = pages.size

    override fun createFragment(position: Int): Fragment = pages[position]
}
