/*
 * Supplies ViewPager pages that each show one week of the timetable, or a single fixed week when
 * single is set. Pages are inflated on demand and bound from the global InitData lesson list and
 * style. The inflated view itself serves as the page key.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import app.crypto.CourseWeek
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.view.LessonLayout

class LessonPagerAdapter(private val fm: FragmentManager,
                         private val fragment: Fragment,
                         private val single: Boolean,
                         private val fixedIndex: Int = 0) : PagerAdapter()
{

    override fun getCount(): Int
    {
        return if(single) 1 else InitData.lessonStyle.weekCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        val contentView = LayoutInflater.from(container.context)
            .inflate(R.layout.layout_week_lesson, null)
        val lessonContainer = contentView as LinearLayout
        lessonContainer.id = R.id.lesson_page
        val lessonLayout: LessonLayout = lessonContainer.findViewById(R.id.lesson)
        // Week numbers are 1-based: page 0 binds week 1, while in single mode fixedIndex is used
        // as is. lessonList must be loaded before any page is created.
        lessonLayout.bind(
            InitData.lessonList!!, InitData.lessonStyle, if (single) fixedIndex else position + 1,
            CourseWeek.getRemainingWeeks(
                InitData.lessonStyle.startMonth,
                InitData.lessonStyle.startDay
            ),
            fm,
            readOnly = false,
            fragment = fragment,
            adapter = this
        )
        container.addView(lessonContainer)
        return contentView
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any)
    {
        container.removeView(any as LinearLayout)
    }

    override fun getItemPosition(any: Any): Int
    {
        // POSITION_NONE makes ViewPager rebuild every page whenever notifyDataSetChanged is
        // called.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, any: Any): Boolean
    {
        // This matches because instantiateItem returns the inflated view as the key.
        return view === any
    }
}
