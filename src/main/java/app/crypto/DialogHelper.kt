package app.crypto

import android.content.Context
import android.os.Handler
import androidx.fragment.app.FragmentManager
import app.lesson.dialog.MessageDialog
import com.peldevia.lnuplus.model.room.TimetableRepository

object DialogHelper {
    /**
     * Shows the message in a MessageDialog with a single button. isError picks the title: true for
     * the lesson format error, false for a plain notice. The repository is not used; the stored
     * lessons stay as they are.
     */
    fun showDialog(context: Context, fragmentManager: FragmentManager, isError: Boolean, message: String, repository: TimetableRepository?) {
        // Callers may be on a network thread; the dialog is shown on the main thread.
        Handler(context.mainLooper).post {
            MessageDialog.newInstance(if (isError) "课程数据有误" else "提示", message, false, null, null)
                .show(fragmentManager, "dialog_helper")
        }
    }
}
