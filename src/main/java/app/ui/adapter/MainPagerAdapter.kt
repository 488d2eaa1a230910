/*
 * Supplies a ViewPager with four fragment pages in a fixed order: empty, score, theme and tool. It
 * does this through the state-saving fragment pager adapter.
 */
package app.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.ui.fragment.EmptyFragment
import app.ui.fragment.ScoreFragment
import app.ui.fragment.ThemeFragment
import app.ui.fragment.ToolFragment

class MainPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * These instances are built once per adapter, and getItem hands back the same instances by
     * index.
     */
    private val fragments: List<Fragment> = listOf(EmptyFragment(), ScoreFragment(),
            ThemeFragment(), ToolFragment())

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
