/*
 * A shared dialog click listener whose onClick does nothing at all.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
  }

}
