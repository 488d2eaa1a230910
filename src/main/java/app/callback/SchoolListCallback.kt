/*
 * Receives the loaded list of QingGuoSchoolBean items in a single call.
 */
package app.callback

import com.peldevia.lnuplus.model.QingGuoSchoolBean

interface SchoolListCallback {
    fun onSchoolsLoaded(schools: List<QingGuoSchoolBean>)
}
