/*
 * Saves a successful daily-picture download into ImageHelper.dailyImageFile, then reports
 * completion through the callback.
 */
package app.crypto

import app.callback.DoneCallback
import app.common.core.util.ImageHelper
import com.peldevia.lnuplus.service.LoadBackgroundService
import okhttp3.Response

object ImageResponseHandler {
    /**
     * Saves the downloaded daily picture where ImageHelper.loadDailyImage reads it.
     */
    fun handle(service: LoadBackgroundService, response: Response, callBack: DoneCallback) {
        if (response.isSuccessful) {
            ImageHelper.dailyImageFile(service).writeBytes(response.body!!.bytes())
        }
        // Also reached for an unsuccessful response, so loadDailyImage still redraws and unbinds
        // the service.
        callBack.onDone()
    }
}
