package app.common.core.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateUtils
import android.widget.ImageView
import app.callback.DoneCallback
import app.crypto.BitmapBlur
import com.peldevia.lnuplus.service.LoadBackgroundService
import java.io.File

/**
 * Pictures of the timetable themes 3 and 4: the daily picture that LoadBackgroundService
 * downloads, and the custom picture cropped into the file createImageFile gives. The blur is the
 * "background_mohu" percentage, scaled onto a radius of 0 to 25 like the default picture's.
 */
object ImageHelper {

    /**
     * Where ImageResponseHandler saves the daily picture.
     */
    fun dailyImageFile(context: Context): File {
        return File(context.filesDir, "background_daily.jpg")
    }

    /**
     * Shows the stored daily picture. With update set, a picture not downloaded today is fetched
     * again through LoadBackgroundService and shown once it is saved.
     */
    fun loadDailyImage(context: Context, imageView: ImageView, update: Boolean, blur: Int) {
        val file = dailyImageFile(context)
        showImage(context, imageView, file, blur)
        // A picture last modified today is shown as it is and no service is bound. Only a missing
        // file or an older one starts a download.
        if (update && !(file.exists() && DateUtils.isToday(file.lastModified()))) {
            // The service is bound through the application context, so the binding is not tied to
            // the activity whose context was passed in.
            val appContext = context.applicationContext
            appContext.bindService(Intent(appContext, LoadBackgroundService::class.java),
                object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        // Inside the DoneCallback below, "this" would be the callback, so the
                        // connection is kept here to unbind it later.
                        val connection = this
                        (service as? LoadBackgroundService.BackgroundBinder)?.service
                            ?.startBackgroundLoad(object : DoneCallback {
                                // Called on the OkHttp thread once the picture is saved
                                override fun onDone() {
                                    // Views may only be touched on the main thread, so the reload
                                    // and the unbind are posted there.
                                    Handler(Looper.getMainLooper()).post {
                                        showImage(context, imageView, file, blur)
                                        appContext.unbindService(connection)
                                    }
                                }
                            })
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {}
                }, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Shows the custom picture that TimetableThemeActivity cropped into createImageFile's file.
     */
    fun loadCustomImage(context: Context, imageView: ImageView, blur: Int) {
        showImage(context, imageView, createImageFile(null, context), blur)
    }

    /**
     * The file a crop is written to; without a name it is the custom background's file.
     */
    fun createImageFile(name: String?, context: Context): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            name ?: "background_custom.jpg")
    }

    private fun showImage(context: Context, imageView: ImageView, file: File, blur: Int) {
        // No picture stored yet: the view keeps what it shows
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return
        // The radius is 25 times the percentage. For example, blur 40 gives 10.0, 100 gives 25.0
        // and 0 gives 0.0.
        imageView.setImageBitmap(BitmapBlur.blur(context, bitmap, (25 * (blur / 100.0)).toFloat()))
    }
}
