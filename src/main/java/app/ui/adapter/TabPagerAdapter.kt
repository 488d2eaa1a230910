/*
 * Gives a pager three fixed pages: TodayFragment, TimetableFragment and CountdownFragment, in that
 * order.
 */
package app.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.ui.fragment.CountdownFragment
import app.ui.fragment.TimetableFragment
import app.ui.fragment.TodayFragment

class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * The fragments are created once along with the adapter, and positions 0 to 2 index this list.
     */
    val fragments = listOf(TodayFragment(), TimetableFragment(), CountdownFragment())

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
