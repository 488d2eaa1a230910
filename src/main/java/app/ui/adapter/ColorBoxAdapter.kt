/*
 * Shows color pools as a numbered list of cards with name and body text. Tapping a card opens the
 * detail screen for that pool's id. Long-pressing asks for confirmation and hands the pool to the
 * supplied callback, except the pool with id 0, which is refused. The host activity must be a
 * ColorBoxActivity, which also supplies the card tint, and a BaseActivity for its fragment
 * manager.
 */
package app.ui.adapter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ValueCallback
import app.lesson.dialog.MessageDialog
import com.google.android.material.card.MaterialCardView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.room.ColorBox
import com.peldevia.lnuplus.ui.activity.ColorBoxActivity
import com.peldevia.lnuplus.ui.activity.ColorBoxDetailActivity
import com.peldevia.lnuplus.view.ScrollTextView
import es.dmoral.toasty.Toasty

class ColorBoxAdapter(private val colorList: ArrayList<ColorBox>,
                      private val activity: Activity,
                      private val callBack: ValueCallback<ColorBox>)
    : RecyclerView.Adapter<ColorBoxAdapter.ColorBoxHolder>()
{
    inner class ColorBoxHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val nameView: ScrollTextView = itemView.findViewById(R.id.lesson_name)
        val infoView: ScrollTextView = itemView.findViewById(R.id.info)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val cardView: MaterialCardView = itemView.findViewById(R.id.today_cardview)
    }

    override fun onBindViewHolder(holder: ColorBoxHolder, position: Int)
    {
        // Row numbers are 1-based, so position 0 shows "1".
        holder.timeView.text = (position + 1).toString()
        holder.nameView.text = colorList[position].colorName
        holder.infoView.text = colorList[position].colorBody
        holder.cardView.setOnClickListener {
            // Request code 28 lets the host tell this screen's result apart in its activity-result
            // handling.
            activity.startActivityForResult(Intent(activity, ColorBoxDetailActivity::class.java)
                .putExtra("color_id", colorList[position].colorId),
                28)
        }
        holder.cardView.setOnLongClickListener {
            var messageDialog = MessageDialog.newInstance(
                "提示", "要删除该颜色池吗", false,
                DialogInterface.OnClickListener { dialog, which ->
                    if(colorList[position].colorId == 0)
                    {
                        Toasty.error(activity, "不能删除默认颜色池")
                            .show()
                        return@OnClickListener
                    }
                    // The callback receives the ColorBox itself; this adapter does not remove it
                    // from colorList.
                    callBack.onValue(colorList[position])
                }, null)
            messageDialog.show((activity as BaseActivity).supportFragmentManager, "")
            // Returning true consumes the long press, so no regular click fires after it.
            return@setOnLongClickListener true
        }
        holder.cardView.setCardBackgroundColor((activity as ColorBoxActivity).color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorBoxHolder
    {
        return ColorBoxHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_today, parent,
                false))
    }

    override fun getItemCount(): Int
    {
        return colorList.size
    }
}
