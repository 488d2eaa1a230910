/*
 * Orders school entries by their second element, the pinyin key; a null entry throws.
 */
package app.ui.adapter

import java.util.Comparator

class SchoolNameComparator : Comparator<ArrayList<String>> {
    override fun compare(o1: ArrayList<String>?, o2: ArrayList<String>?): Int {
        return o1!![1].compareTo(o2!![1])
    }
}
