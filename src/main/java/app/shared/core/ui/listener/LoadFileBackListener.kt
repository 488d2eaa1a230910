/*
 * Sets RESULT_CANCELED, so no import is reported to the caller, then finishes with any exit
 * transition.
 */
package app.shared.core.ui.listener

import android.app.Activity
import android.view.View
import com.peldevia.lnuplus.ui.activity.LoadFileLessonChoose

/**
 * Toolbar back: leaves without a result.
 */
class LoadFileBackListener(private val activity: LoadFileLessonChoose) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.supportFinishAfterTransition()
    }
}
