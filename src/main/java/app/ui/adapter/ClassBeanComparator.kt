/*
 * Orders ClassBean objects by comparing their pinyin strings; a null argument throws
 * NullPointerException.
 */
package app.ui.adapter

import com.peldevia.lnuplus.model.ClassBean
import java.util.Comparator

class ClassBeanComparator : Comparator<ClassBean> {
    override fun compare(o1: ClassBean?, o2: ClassBean?): Int {
        return o1!!.pinyin.compareTo(o2!!.pinyin)
    }
}
