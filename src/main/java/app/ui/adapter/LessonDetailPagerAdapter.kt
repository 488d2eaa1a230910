package app.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.callback.ActionCallback
import app.callback.ReloadCallback
import app.lesson.dialog.LessonDetailFragment
import com.peldevia.lnuplus.model.LessonBean

/**
 * Pager that builds one LessonDetailFragment per entry of lessonList, handing each the same
 * week and both callbacks.
 */
class LessonDetailPagerAdapter(
    fm: FragmentManager,
    private val lessonList: List<LessonBean>,
    private val week: Int,
    private val callBack: ActionCallback,
    private val reloadCallback: ReloadCallback
) :
    FragmentStatePagerAdapter(fm) {

    /**
     * Fixed by the list passed in. The list must not change size while the pager shows it.
     */
    override fun getCount(): Int = lessonList.size

    /**
     * A new fragment is created on every call; off-screen pages are destroyed and their saved
     * state is restored on return.
     */
    override fun getItem(position: Int): Fragment {
        // The pager asks only for positions below getCount, so lessonList[position] stays in
        // range.
        return LessonDetailFragment.newInstance(lessonList[position], week, callBack, reloadCallback)
    }
}
