package app.lesson.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A title and a message with up to two buttons. The confirm button is always shown; the second
 * one appears when either listener is given. With updateButton the confirm button opens the app
 * market and the second one the download page, and a third button only closes the dialog.
 */
class MessageDialog : DialogFragment() {

    // Listeners cannot go into the arguments, so a dialog recreated by the system keeps its text
    // but its buttons only close it.
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing key reads as false, which gives the plain button layout.
        val updateButton = args.getBoolean("updateButton")
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(if (updateButton) "应用市场更新" else args.getString("positiveText", "确定"), positiveListener)
        if (updateButton) {
            builder.setNegativeButton("网页下载", negativeListener)
            // The neutral button has no listener, so it only closes the dialog.
            builder.setNeutralButton("关闭", null)
        } else if (positiveListener != null || negativeListener != null) {
            // With no listeners at all, only the confirm button is shown, and it only closes the
            // dialog.
            builder.setNegativeButton(args.getString("negativeText", "取消"), negativeListener)
        }
        return builder.create()
    }

    companion object {
        /** positiveText and negativeText name the two buttons when both do something, e.g. two ways to delete. */
        @JvmOverloads
        fun newInstance(
            title: String,
            message: String,
            updateButton: Boolean,
            positiveListener: DialogInterface.OnClickListener?,
            negativeListener: DialogInterface.OnClickListener?,
            positiveText: String = "确定",
            negativeText: String = "取消"
        ): MessageDialog {
            val dialog = MessageDialog()
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putBoolean("updateButton", updateButton)
                putString("positiveText", positiveText)
                putString("negativeText", negativeText)
            }
            // Not cancelable: the dialog closes only through one of its buttons.
            dialog.isCancelable = false
            dialog.positiveListener = positiveListener
            dialog.negativeListener = negativeListener
            return dialog
        }
    }
}
