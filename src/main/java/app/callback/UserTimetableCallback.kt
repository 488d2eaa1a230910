/*
 * Reports either a list of QingGuoXueQiBean together with a QingGuoUserBean, or a failure message.
 */
package app.callback

import com.peldevia.lnuplus.model.QingGuoUserBean
import com.peldevia.lnuplus.model.QingGuoXueQiBean

interface UserTimetableCallback {
    fun onSuccess(xueqis: List<QingGuoXueQiBean>, user: QingGuoUserBean)
    fun onFailure(message: String)
}
