/*
 * Ignores every click; ShortcutAdapter passes it to the removed-shortcut notice.
 */
package app.ui.adapter

import android.content.DialogInterface

object RemovedNoticeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
