/*
 * Shows the fragment_theme layout through BaseFragment and adds no behavior.
 */
package app.ui.fragment

import app.base.BaseFragment
import com.peldevia.lnuplus.R

/**
 * A welcome page.
 */
class ThemeFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_theme
}
