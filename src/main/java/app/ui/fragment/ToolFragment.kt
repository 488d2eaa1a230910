package app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.base.BaseFragment
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.ui.activity.MainActivity

/**
 * The last welcome page: its button leaves the welcome screen for the main screen.
 */
class ToolFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_tool

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_start).setOnClickListener {
            startActivity(Intent(requireContext(), MainActivity::class.java))
            requireActivity().finish()
        }
    }
}
