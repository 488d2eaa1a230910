package app.ui.fragment

import app.base.BaseFragment
import com.peldevia.lnuplus.R

/**
 * The today tab of the main screen.
 */
class TodayFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_today
}
