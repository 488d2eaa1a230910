/*
 * Gives each subclass fragment a shared outer frame and places the subclass's own layout, chosen
 * by getLayoutId, inside that frame's base_container, filled to the parent. onAttach stores the
 * host activity, and onCreateView inflates both layouts from it, so attach must run before the
 * view is created. cachedViews is emptied whenever the view is destroyed. getThemeMode reads the
 * timetable theme from the app's shared preferences file.
 */
package app.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.peldevia.lnuplus.R
import java.util.HashMap

abstract class BaseFragment : Fragment() {
    lateinit var baseView: View
    /**
     * Set in onAttach; reading it before attach throws, because it is lateinit.
     */
    private lateinit var activity: Activity
    var cachedViews: HashMap<Int, View>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        baseView = LayoutInflater.from(activity)
            .inflate(R.layout.framgent_base, container, false)
        // Inflated without a parent, so it gets no parent-derived layout params; they are set by
        // hand next.
        val view = LayoutInflater.from(activity)
            .inflate(getLayoutId(), null, false)
        view.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        baseView.findViewById<RelativeLayout>(R.id.base_container).addView(view)
        return baseView
    }

    abstract fun getLayoutId(): Int

    override fun onDestroyView() {
        super.onDestroyView()
        //清除缓存View
        clearCachedViews()
    }

    fun clearCachedViews() {
        cachedViews?.clear()
    }


    /**
     * Returns 1 whenever "night" is true, regardless of timetable_theme; otherwise returns the
     * stored timetable_theme, or 3 if none is stored.
     */
    fun getThemeMode(): Int? {
        if (context!!.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
                .getBoolean("night", false)
        ) return 1
        return context?.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            ?.getInt("timetable_theme", 3)
    }
}
