/*
 * Builds the four theme preview pages of a ViewPager and reports which one is tapped.
 * instantiateItem inflates a page, loads its preview image with Glide and sets the theme label for
 * that position. It then adds the page to the container and returns the layout itself as the page
 * key, and destroyItem removes that same layout. A tap hands the page position to the IntCallback.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import app.callback.IntCallback
import com.bumptech.glide.Glide
import com.peldevia.lnuplus.R

class ThemePagerAdapter(val context: Context, private val listener: IntCallback) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Works because instantiateItem returns the page view itself as the key object.
        return view === obj
    }

    override fun getCount(): Int {
        // Must match the positions 0 to 3 handled in instantiateItem.
        return 4
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater.from(container.context)
                .inflate(R.layout.pager_item, null) as ConstraintLayout
        layout.id = R.id.cl
        val themeName = layout.findViewById<TextView>(R.id.text_theme_name)
        // Labels by position: 0 plain colour (纯色), 1 default background (默认背景), 2 picture of the
        // day (每日一图), 3 custom (自定义).
        when(position) {
            0 -> {
                Glide.with(context).load(context.resources.getDrawable(R.mipmap.theme_plain))
                        .into(layout.findViewById<ImageView>(R.id.theme_background))
                themeName.text = "纯色"
            }
            1 -> {
                Glide.with(context).load(context.resources.getDrawable(R.mipmap.theme_default))
                        .into(layout.findViewById<ImageView>(R.id.theme_background))
                themeName.text = "默认背景"
            }
            2 -> {
                Glide.with(context).load(context.resources.getDrawable(R.mipmap.theme_default))
                        .into(layout.findViewById<ImageView>(R.id.theme_background))
                themeName.text = "每日一图"
            }
            3 -> {
                Glide.with(context).load(BitmapFactory.decodeResource(context.resources,
                        R.mipmap.theme_default)).into(layout.findViewById<ImageView>(R.id.theme_background))
                themeName.text = "自定义"
            }
        }
        layout.setOnClickListener {
            // The position is passed unchanged, so tapping the custom page sends 3.
            listener.onIntReceived(position)
        }
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ConstraintLayout)
    }
}
