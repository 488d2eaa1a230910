package com.peldevia.lnuplus

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableDatabase
import org.robolectric.RuntimeEnvironment

/** Shared set-up for the tests: a fresh database per test, stored rows, and the texts on screen. */
object TestData {
    /**
     * Forgets the database of the previous test, so each test opens its own, and the view-model
     * factory, which keeps the first test's Application (AccountViewModel would read its prefs).
     */
    fun freshDatabase(): TimetableDatabase {
        val field = TimetableDatabase::class.java.getDeclaredField("timetableDatabase")
        field.isAccessible = true
        field.set(null, null)
        val factory = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        factory.isAccessible = true
        factory.set(null, null)
        return TimetableDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    fun lesson(id: String, name: String, day: Int, start: Int, end: Int, weeks: String = "1-30") =
        Lesson(id, day, start, "8:00", end, "9:50", name, "王老师", "A101", weeks, "0")

    /** The texts of every shown TextView (buttons included) under the view. */
    fun texts(view: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return texts
    }
}
