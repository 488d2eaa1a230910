/*
 * Shows the entries of the shared ScoreData.scoreList as coloured cards in a RecyclerView. It
 * reads that list on every bind and count instead of holding its own copy. Each ScoreHolder looks
 * up its four views once, and onBindViewHolder fills them from the entry at its position.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.crypto.ColorHelper
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.ScoreData
import com.peldevia.lnuplus.view.ScrollTextView

class ScoreAdapter(val context: Context) : RecyclerView.Adapter<ScoreAdapter.ScoreHolder>() {

    /**
     * apply runs loadColors on the single ColorHelper instance and yields that same instance, so
     * colours are loaded when the adapter is built.
     */
    private val colorHelper = ColorHelper.apply { loadColors(context) }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.recycleview_item, parent, false)
        return ScoreHolder(view)
    }

    public override fun onBindViewHolder(holder: ScoreHolder, position: Int) {
        holder.cardView.apply {
            setCardBackgroundColor(colorHelper.colorFor(ScoreData.scoreList!![position].lessonName))
        }
        holder.lessonName.text = ScoreData.scoreList!![position].lessonName
        holder.score.text = ScoreData.scoreList!![position].score
        // Combines the credit (学分) and the course category (课程类别) into one line.
        holder.info.text = "学分：" + ScoreData.scoreList!![position].lessonScore + "   课程类别：" + ScoreData.scoreList!![position].info
    }

    override fun getItemCount(): Int {
        // scoreList must be non-null before the adapter is attached, or the !! throws.
        return ScoreData.scoreList!!.size
    }

    class ScoreHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardview)
        val lessonName: ScrollTextView = itemView.findViewById(R.id.lesson_name)
        val score: TextView = itemView.findViewById(R.id.score)
        val info: TextView = itemView.findViewById(R.id.info)
    }
}
