/*
 * Routes two kinds of click by action. 0 opens a non-cancelable MessageDialog with the agreement
 * text from resources; any other value cancels and finishes the screen.
 */
package app.shared.core.ui.listener

import android.app.Activity
import android.view.View
import app.lesson.dialog.MessageDialog
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.ui.activity.DismissClickListener
import com.peldevia.lnuplus.ui.activity.ScoreLoginActivity

/**
 * ScoreLoginActivity's clicks: action 0 shows the user agreement, action 1 (toolbar back) closes
 * the screen with result 0.
 */
class ScoreLoginClickListener(private val action: Int, private val activity: ScoreLoginActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (action == 0) {
            // A non-null positive listener makes MessageDialog add its second button as well, and
            // that button only closes the dialog.
            MessageDialog.newInstance("Shine课程表用户协议", activity.resources.getString(R.string.agree), false, DismissClickListener, null)
                .show(activity.supportFragmentManager, "agree")
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.supportFinishAfterTransition()
        }
    }
}
