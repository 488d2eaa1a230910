package app.crypto

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

object StatusBarUtils {
    /**
     * Paints the status bar in the given colour. A light colour such as white gets dark icons,
     * any other colour light ones.
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        // The colour only takes effect with this flag set and FLAG_TRANSLUCENT_STATUS cleared,
        // because the translucent flag would override it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = color
        // White has luminance 1.0 and gets dark icons. Mid grey #808080 is about 0.22 and gets
        // light icons.
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(color) > 0.5
    }

    /**
     * Lays the content out behind a transparent status bar. The icon colour set before is kept.
     */
    fun setTransparentStatusBar(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Content now draws under the status bar, so the views have to handle the insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the keyboard and shrinks the button to its icon while a login runs. The button stays
     * clickable, so a failed login can be retried.
     */
    fun setButtonLoading(activity: Activity, button: ExtendedFloatingActionButton) {
        hideKeyboard(activity, button)
        // shrink() animates the button to its icon alone; extend() brings the label back.
        button.shrink()
    }
}
