/*
 * Fragment that only inflates the empty layout; it keeps no state, has no listeners, and its
 * onDestroyView just defers to the base class.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import com.peldevia.lnuplus.R

class EmptyFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_empty, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
