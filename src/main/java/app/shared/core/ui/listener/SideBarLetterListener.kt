/*
 * Maps a touched side-bar letter to an adapter position and scrolls the class list to it.
 */
package app.shared.core.ui.listener

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.ui.activity.LoadFileLessonChoose
import com.peldevia.lnuplus.view.WaveSideBarView

/**
 * Puts the first class under the touched letter at the top of the list.
 */
class SideBarLetterListener(private val activity: LoadFileLessonChoose) : WaveSideBarView.OnTouchLetterChangeListener {
    override fun onLetterChange(letter: String) {
        val position = activity.adapter.indexOfClassName(letter)
        // -1 means no class starts with that letter, so the list stays where it is. Offset 0
        // aligns the item with the list's top edge.
        if (position != -1) {
            val recyclerView = activity.findCachedView(R.id.load_recycler) as RecyclerView
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        }
    }
}
