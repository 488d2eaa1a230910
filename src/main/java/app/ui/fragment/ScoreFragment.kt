/*
 * Shows the fragment_score layout through BaseFragment and adds no behavior.
 */
package app.ui.fragment

import app.base.BaseFragment
import com.peldevia.lnuplus.R

/**
 * A welcome page.
 */
class ScoreFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_score
}
