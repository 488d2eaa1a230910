/*
 * Keeps shared process-wide state: two lists that are never reassigned, only mutated in place,
 * plus a nullable cookie string.
 */
package com.peldevia.lnuplus.model

class SuperData {
    companion object{
        val superList: MutableList<SuperBean> = ArrayList<SuperBean>()
        val superLessonList: MutableList<SuperLessonBean> = ArrayList<SuperLessonBean>()
        var cookie : String? = null
    }
}
