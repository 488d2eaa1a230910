/*
 * Dialog button handler that cancels the pending JavaScript dialog result it was built with; with
 * a null result a click does nothing.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.DialogInterface

import com.tencent.smtt.export.external.interfaces.JsResult

class CancelClickListener(val result: JsResult?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        result?.cancel()
    }
}
