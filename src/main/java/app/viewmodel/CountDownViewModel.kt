/*
 * Returns the full countdown list from TimetableRepository as a plain List, fetched on each call
 * instead of observed through LiveData.
 */
package app.viewmodel

import android.app.Application
import app.base.AppViewModel
import com.peldevia.lnuplus.model.room.CountDown
import com.peldevia.lnuplus.model.room.TimetableRepository

/**
 * @Description 倒计时数据的vm
 */
class CountDownViewModel(application: Application) : AppViewModel(application) {
    private val repository = TimetableRepository(application)

    /**
     * 获取全部倒计时数据
     */
    fun getCountDowns(): List<CountDown> {
        return repository.getAllCountDowns()
    }
}
