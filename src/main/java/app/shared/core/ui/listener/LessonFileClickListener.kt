/*
 * Once the class list is loaded, saves it through CourseSaver into the screen's repository and
 * reports the outcome as an empty message on the activity's handler.
 */
package app.shared.core.ui.listener

import app.callback.LoginResultCallback
import app.callback.MapListCallback
import app.crypto.CourseSaver
import com.peldevia.lnuplus.ui.activity.LoadFileLessonChoose

/**
 * Saves the chosen class's lessons and tells the screen's handler: 1 saved, 2 failed.
 */
class LessonFileClickListener(private val activity: LoadFileLessonChoose) : MapListCallback {
    override fun onMapListLoaded(list: ArrayList<Map<String, String>>) {
        CourseSaver.saveLessons(activity.viewModel.getRepository(), object : LoginResultCallback {
            override fun onSuccess() {
                activity.handler.sendEmptyMessage(1)
            }

            // The status text is dropped; only the message code reaches the handler.
            override fun onFailure(status: String) {
                activity.handler.sendEmptyMessage(2)
            }
        }, list)
    }
}
