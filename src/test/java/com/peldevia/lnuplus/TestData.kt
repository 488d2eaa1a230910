package com.peldevia.lnuplus

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Shared set-up for the tests: a fresh database per test, stored rows, the texts on screen, and
 * waiting for background work.
 */
object TestData {
    /**
     * Forgets the database of the previous test, so each test opens its own; also the view-model
     * factory, which lifecycle keeps statically with the first test's Application, and AppCompat's
     * list of live activities, so a night-mode switch doesn't recreate earlier tests' activities.
     */
    fun freshDatabase(): TimetableDatabase {
        // Reflection on private statics: a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        val field = TimetableDatabase::class.java.getDeclaredField("timetableDatabase")
        field.isAccessible = true
        field.set(null, null)
        val factory = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        factory.isAccessible = true
        factory.set(null, null)
        val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        delegates.isAccessible = true
        (delegates.get(null) as MutableCollection<*>).clear()
        return TimetableDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    /**
     * Default weeks "1-30" place the lesson in every week of a normal term.
     */
    fun lesson(id: String, name: String, day: Int, start: Int, end: Int, weeks: String = "1-30") =
        Lesson(id, day, start, "8:00", end, "9:50", name, "王老师", "A101", weeks, "0")

    /** The texts of every shown TextView (buttons included) under the view. */
    fun texts(view: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // isShown also checks every ancestor, so a GONE parent hides all of its children.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /**
     * Background threads held in a Looper.loop() that the app's own code entered (a callback that
     * never returns), after giving a finished callback 300 ms to get there.
     */
    fun stuckCallbackThreads(): List<Thread> {
        // Gives a finished callback time to reach its loop before stacks are read.
        Thread.sleep(300)
        // Only threads inside Looper.loop with the app's own frames also on the stack; library and
        // test threads don't match.
        return Thread.getAllStackTraces().filter { (thread, stack) ->
            thread != Thread.currentThread() &&
                stack.any { it.className == "android.os.Looper" && it.methodName == "loop" } &&
                stack.any { it.className.startsWith("app.") || it.className.startsWith("com.peldevia.") }
        }.keys.toList()
    }

    /** Runs the main looper until [done] holds (background threads post their results there), 10 s at most. */
    fun waitFor(done: () -> Boolean) {
        // 200 rounds of 50 ms: 10 s before giving up.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
