/*
 * Ignores every click; ShortcutAdapter passes it to the four-shortcut limit notice.
 */
package app.ui.adapter

import android.content.DialogInterface

object MaxCountNoticeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
