package app.lesson.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Shows a caller's view under a title. Without listeners it has no buttons and serves as a
 * loading dialog; with a confirm listener it gets 确定 and 取消.
 */
class CustomViewDialog : DialogFragment() {

    // The view and the listeners live only in this instance.
    private var customView: View? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system has lost its view, so it closes itself.
        if (customView == null) {
            // With showsDialog off no dialog is built, so onCreateDialog is never reached with the
            // lost view.
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog that is shown again reuses the same view, which still sits in the old window.
        customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("title"))
            .setView(customView)
        // Without a confirm listener there is no 确定, and a dialog with no listeners has no buttons
        // at all.
        if (positiveListener != null) {
            builder.setPositiveButton("确定", positiveListener)
        }
        // A confirm dialog can also be left without confirming.
        if (positiveListener != null || negativeListener != null) {
            // A null negative listener still gives a 取消 that only closes the dialog.
            builder.setNegativeButton("取消", negativeListener)
        }
        return builder.create()
    }

    /**
     * Closes the dialog from any thread, also after the activity's state was saved.
     */
    fun dismissLoading() {
        Handler(Looper.getMainLooper()).post {
            // isAdded skips a dialog that was never added or is already gone, so repeated calls do
            // nothing.
            if (isAdded) {
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        fun newInstance(
            view: View,
            title: String,
            cancelable: Boolean,
            positive: DialogInterface.OnClickListener?,
            negative: DialogInterface.OnClickListener?
        ): CustomViewDialog {
            val dialog = CustomViewDialog()
            dialog.arguments = Bundle().apply {
                putString("title", title)
            }
            // With cancelable false, back and taps outside do not close it, so a loading dialog
            // stays until dismissLoading.
            dialog.isCancelable = cancelable
            dialog.customView = view
            dialog.positiveListener = positive
            dialog.negativeListener = negative
            return dialog
        }
    }
}
