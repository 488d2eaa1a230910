/*
 * Robolectric tests of the lesson actions on the timetable grid, shown at week 3: the detail
 * dialog, editing, deleting one week or every week of a slot, restoring after a new process,
 * clearing a slot's weeks, Sunday-first layout, adding a lesson with several slots, and cutting a
 * day to paste it on another. setUp gives a fresh database with three lessons and resets the
 * static state that TimetableScreen and LessonLayout keep. Each test opens the main timetable,
 * drives the cells, dialogs and AddLessonActivity, then checks both the grid text and the stored
 * rows.
 */
package com.peldevia.lnuplus.view

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.lesson.dialog.EditLessonDialog
import app.lesson.dialog.LessonDetailFragment
import app.ui.fragment.TimetableScreen
import app.ui.fragment.TimetableScreen.cell
import app.ui.fragment.TimetableScreen.open
import app.ui.fragment.TimetableScreen.page
import app.ui.fragment.TimetableScreen.text
import app.view.ids.ViewIds
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.component.LessonDetailDialog
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableDao
import com.peldevia.lnuplus.model.room.TimetableRepository
import com.peldevia.lnuplus.ui.activity.AddLessonActivity
import com.peldevia.lnuplus.ui.activity.MainActivity
import com.shixia.colorpickerview.ColorPickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Modifier

/** The lesson jobs of the timetable grid, in week 3, on 高等数学 (Mon 1-2, Thu 3-4) and 大学物理 (Wed 3-4). */
@RunWith(RobolectricTestRunner::class)
class LessonLayoutTest {
    private lateinit var dao: TimetableDao
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        dao = TestData.freshDatabase().timetableDao()
        // InitData and LessonLayout.cutMode are static, so they are reset here to keep one test's
        // state out of the next.
        InitData.lessonList = null
        InitData.loadTitle = "课程表"
        LessonLayout.cutMode = false
        TimetableScreen.setUp()
        // Lessons 1 and 2 share a name but sit in different slots, which lets the tests show that
        // an action on one slot leaves the other alone.
        dao.insertLessons(TestData.lesson("1", "高等数学", 1, 1, 2), TestData.lesson("2", "高等数学", 4, 3, 4),
            TestData.lesson("3", "大学物理", 3, 3, 4))
    }

    @After
    fun tearDown() = TimetableScreen.tearDown()

    /**
     * null once the row is deleted; singleOrNull also gives null if the id appeared twice.
     */
    private fun row(id: String): Lesson? = dao.getAllLessons().singleOrNull { it.lessonId == id }

    private inline fun <reified T : DialogFragment> shown(fm: FragmentManager, tag: String): T {
        // Dialog fragments are committed on the main looper, so idling first makes
        // findFragmentByTag see them.
        ShadowLooper.idleMainLooper()
        return fm.findFragmentByTag(tag) as T
    }

    private fun button(dialog: DialogFragment, which: Int) {
        (dialog.dialog as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps the cell and returns the detail dialog it opens. */
    private fun detail(column: Int, index: Int): LessonDetailDialog {
        cell(page(main), column, index).performClick()
        // The detail dialog is shown under an empty tag in the timetable fragment's child manager.
        return shown(TimetableScreen.fragment(main).childFragmentManager, "")
    }

    private fun delete(column: Int, index: Int, which: Int) {
        val detail = detail(column, index)
        detail.requireView().findViewById<View>(ViewIds.button_delete).performClick()
        val choice = shown<DialogFragment>(detail.childFragmentManager, "delete")
        // Each button names what it deletes; none reads as a cancel.
        assertEquals(listOf("全部删除", "删除本周"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .map { (choice.dialog as AlertDialog).getButton(it).text.toString() })
        button(choice, which)
    }

    @Test
    fun tapOnACellShowsItsLessons() {
        main = open()
        val view = detail(ViewIds.Mon_layout, 0).requireView()
        val texts = TestData.texts(view)
        // The first five texts are the name, the room, the teacher, the day with its sections, and
        // the weeks as List.toString prints 1 to 30.
        assertEquals(listOf("高等数学", "A101", "王老师", "周一 第1节-第2节", (1..30).toList().toString()), texts.take(5))
        // The window is a usual dialog's width, not the indicator's: the name is not clipped.
        val name = view.findViewById<TextView>(ViewIds.lesson_detail_lessonname)
        // The name's width must cover its measured text, so the name is not cut off.
        assertTrue(name.width > 0 && name.width >= name.paint.measureText(name.text.toString()))
    }

    @Test
    fun editChangesNameWeeksAndColourInGridAndDatabase() {
        main = open()
        val detail = detail(ViewIds.Mon_layout, 0)
        detail.requireView().findViewById<View>(ViewIds.button_edit).performClick()
        val edit = shown<EditLessonDialog>(detail.childFragmentManager, "lessonEdit")
        val view = edit.requireView()
        view.findViewById<EditText>(ViewIds.edit_lesson_name).setText("线性代数")

        view.findViewById<View>(ViewIds.pick_weeks).performClick()
        val weeks = shown<DialogFragment>(edit.childFragmentManager, "pickWeek")
        // This choice marks the odd weeks, which are stored as 1, 3, … 29 joined by a comma and a
        // space.
        weeks.dialog!!.findViewById<View>(ViewIds.dan_week).performClick()
        button(weeks, DialogInterface.BUTTON_POSITIVE)

        view.findViewById<View>(ViewIds.pick_color).performClick()
        val colour = shown<DialogFragment>(edit.childFragmentManager, "pickColor")
        val picker = colour.dialog!!.findViewById<ColorPickerView>(ViewIds.color_pick_view)
        val now = SystemClock.uptimeMillis()
        // A touch near the top centre of the picker; the colour stored for it is #00ffff, checked
        // below.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.width / 2f, 1f, 0))
        button(colour, DialogInterface.BUTTON_POSITIVE)

        view.findViewById<View>(ViewIds.button_save).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(text(page(main), ViewIds.Mon_layout, 0).startsWith("线性代数"))
        val odd = (1..30 step 2).joinToString(", ")
        // Row 1 takes the new name, the odd weeks and the colour.
        assertEquals(listOf("线性代数", odd, "#00ffff"), row("1")!!.let { listOf(it.lessonName, it.weeks, it.color) })
        // Row 2, the course's other slot, is renamed too but keeps its weeks 1-30.
        assertEquals(listOf("线性代数", "1-30"), row("2")!!.let { listOf(it.lessonName, it.weeks) })
        // A refresh broadcast is sent after saving.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "com.peldevia.lnuplus.REFRESH" })
    }

    @Test
    fun editRejectsAnEmptyName() {
        main = open()
        val detail = detail(ViewIds.Mon_layout, 0)
        detail.requireView().findViewById<View>(ViewIds.button_edit).performClick()
        val view = shown<EditLessonDialog>(detail.childFragmentManager, "lessonEdit").requireView()
        view.findViewById<EditText>(ViewIds.edit_lesson_name).setText("")
        view.findViewById<View>(ViewIds.button_save).performClick()
        assertEquals("课程名称不能为空呀~", view.findViewById<TextInputLayout>(ViewIds.til_lesson_name).error)
        // The save was refused, so the row keeps its old name.
        assertEquals("高等数学", row("1")!!.lessonName)
    }

    @Test
    fun deleteAllRemovesEveryWeekOfThisSlotOnly() {
        main = open()
        delete(ViewIds.Mon_layout, 0, DialogInterface.BUTTON_POSITIVE)
        assertFalse(text(page(main), ViewIds.Mon_layout, 0).contains("高等数学"))
        // The course's other slot stays, on screen and stored.
        assertTrue(text(page(main), ViewIds.Thur_layout, 2).startsWith("高等数学"))
        // Only lesson 1's row is gone; lesson 2 (same course) and lesson 3 remain.
        assertEquals(listOf("2", "3"), dao.getAllLessons().map { it.lessonId }.sorted())
    }

    /**
     * A new process has none of the lessons and callbacks the detail dialog and its edit sheet were
     * opened with: restored by the system, they close instead of crashing.
     */
    @Test
    fun detailDialogRestoredInANewProcessCloses() {
        main = open()
        val detail = detail(ViewIds.Mon_layout, 0)
        detail.requireView().findViewById<View>(ViewIds.button_edit).performClick()
        shown<EditLessonDialog>(detail.childFragmentManager, "lessonEdit")
        val state = Bundle()
        // The saved state is what the system would keep for a new process.
        TimetableScreen.controller.saveInstanceState(state)
        for (type in listOf(LessonDetailDialog::class.java, LessonDetailFragment::class.java, EditLessonDialog::class.java))
            // Static non-final fields of the three dialog classes are cleared, lists to empty ones
            // and others to null, as a new process would have them.
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }.forEach {
                it.isAccessible = true
                it.set(null, if (it.type == List::class.java) ArrayList<Any>() else null)
            }
        // Restoring from the saved bundle recreates the dialog fragments, which then find no
        // lessons or callbacks.
        val restored = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup(state).get()
        ShadowLooper.idleMainLooper()
        // The restored dialogs have closed themselves, leaving the fragment with no children.
        assertTrue(TimetableScreen.fragment(restored).childFragmentManager.fragments.isEmpty())
        assertTrue(text(page(restored), ViewIds.Mon_layout, 0).startsWith("高等数学"))
        assertEquals(3, dao.getAllLessons().size)
    }

    @Test
    fun deleteThisWeekRemovesOnlyThisWeekOfThisSlot() {
        main = open()
        delete(ViewIds.Mon_layout, 0, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(text(page(main), ViewIds.Mon_layout, 0).contains("高等数学"))
        assertTrue(text(page(main), ViewIds.Thur_layout, 2).startsWith("高等数学"))
        // Only week 3, the week shown, is cut from row 1, stored as 1,2,4,…,30 joined by commas.
        assertEquals(((1..30) - 3).joinToString(","), row("1")!!.weeks)
        assertEquals("1-30", row("2")!!.weeks)
    }

    @Test
    fun removingTheLastWeekOfASlotDeletesItsRow() {
        dao.insertLessons(TestData.lesson("4", "英语", 5, 5, 6, "3"), TestData.lesson("5", "英语", 2, 5, 6, "3"))
        // Clearing the weeks of the day-5 slot deletes that row; the day-2 slot with the same name
        // and sections is untouched.
        TimetableRepository(RuntimeEnvironment.getApplication()).setSlotWeeks("英语", 5, 5, 6, "")
        assertNull(row("4"))
        assertEquals("3", row("5")!!.weeks)
    }

    @Test
    fun sundayColumnOfASundayFirstWeekIsThePreviousWeek() {
        // With Sunday first, the grid's first column holds Sunday.
        TimetableScreen.prefs().edit().putBoolean("sunday_first", true).commit()
        dao.insertLessons(TestData.lesson("4", "体育", 7, 1, 2, "2,5"))
        main = open()
        // The first column holds Sunday, of week 2.
        assertTrue(text(page(main), ViewIds.Mon_layout, 0).startsWith("体育"))
        delete(ViewIds.Mon_layout, 0, DialogInterface.BUTTON_NEGATIVE)
        // Deleting this week therefore removes week 2, leaving 5.
        assertEquals("5", row("4")!!.weeks)
    }

    @Test
    fun addLessonWithTwoSlotsShowsInBothCells() {
        main = open()
        // A long press on an empty cell opens AddLessonActivity for that cell, here Tuesday
        // section 1.
        cell(page(main), ViewIds.Tues_layout, 0).performLongClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddLessonActivity::class.java, started.intent).setup().get()
        add.findViewById<EditText>(ViewIds.edit_lesson_name_add).setText("线性代数")
        add.findViewById<View>(ViewIds.fab_add_lesson).performClick()
        // The add button gave a second slot, found as the form's child 1.
        val slot2 = add.findViewById<android.view.ViewGroup>(ViewIds.add_lesson_layout).getChildAt(1)

        slot2.findViewById<View>(R.id.pick_weeks).performClick()
        val weeks = shown<DialogFragment>(add.supportFragmentManager, "pickWeek")
        // The week picker offers all 30 weeks.
        assertEquals(30, weeks.dialog!!.findViewById<GridView>(ViewIds.pick_weeks_view).adapter.count)
        button(weeks, DialogInterface.BUTTON_POSITIVE)

        slot2.findViewById<View>(R.id.button_pick_time).performClick()
        val time = shown<DialogFragment>(add.supportFragmentManager, "pickTime")
        time.dialog!!.findViewById<NumberPicker>(ViewIds.pick_week).value = 4
        time.dialog!!.findViewById<NumberPicker>(ViewIds.pick_end).value = 3
        time.dialog!!.findViewById<NumberPicker>(ViewIds.pick_start).value = 2
        button(time, DialogInterface.BUTTON_POSITIVE)

        // Slot 1 deleted and a third added: the new slot takes none of slot 2's time or weeks
        add.findViewById<android.view.ViewGroup>(ViewIds.add_lesson_layout).getChildAt(0).findViewById<View>(R.id.button_del_lesson).performClick()
        // The slot's delete asks first; the confirm dialog uses the tag addlesson.
        button(shown(add.supportFragmentManager, "addlesson"), DialogInterface.BUTTON_POSITIVE)
        // The third slot takes the long-pressed cell's day 2, section 1 to 1, not slot 2's time or
        // weeks.
        add.findViewById<View>(ViewIds.fab_add_lesson).performClick()

        shadowOf(add).clickMenuItem(R.id.save_lesson)
        assertTrue(add.isFinishing)
        // The save runs off the main thread, so the test waits for both rows.
        TestData.waitFor { dao.getAllLessons().count { it.lessonName == "线性代数" } == 2 }
        val added = dao.getAllLessons().filter { it.lessonName == "线性代数" }.map { listOf(it.dayOfWeek, it.start, it.end) }
        assertEquals(setOf(listOf(2, 1, 1), listOf(5, 3, 4)), added.toSet())
        // The result makes MainActivity redraw, so the new rows show in the grid.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        val page = page(main)
        assertTrue(text(page, ViewIds.Tues_layout, 0).startsWith("线性代数"))
        assertTrue(text(page, ViewIds.Fri_layout, 2).startsWith("线性代数"))
    }

    @Test
    fun leavingAddLessonUnsavedAsksFirst() {
        main = open()
        cell(page(main), ViewIds.Tues_layout, 0).performLongClick()
        val add = Robolectric.buildActivity(AddLessonActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // Back with unsaved input shows a dialog instead of leaving.
        add.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
        assertFalse(add.isFinishing)
        // Confirming the addLesson dialog leaves without saving.
        button(shown(add.supportFragmentManager, "addLesson"), DialogInterface.BUTTON_POSITIVE)
        assertTrue(add.isFinishing)
    }

    @Test
    fun cutADayAndPasteItOnAnother() {
        main = open()
        // A long press on Monday's date starts the cut, and a long press on Tuesday's date pastes
        // it there.
        page(main).findViewById<android.view.ViewGroup>(ViewIds.date_Mon_layout).getChildAt(0).performLongClick()
        page(main).findViewById<android.view.ViewGroup>(ViewIds.date_Tues_layout).getChildAt(0).performLongClick()
        val page = page(main)
        assertTrue(text(page, ViewIds.Tues_layout, 0).startsWith("高等数学"))
        assertFalse(text(page, ViewIds.Mon_layout, 0).contains("高等数学"))
        // Row 1 stays on Monday with week 3 removed, since only the shown week moves.
        assertEquals(listOf(1, ((1..30) - 3).joinToString(",")), row("1")!!.let { listOf(it.dayOfWeek, it.weeks) })
        // The pasted row is written asynchronously, so the test waits for a Tuesday row.
        TestData.waitFor { dao.getAllLessons().any { it.dayOfWeek == 2 } }
        val pasted = dao.getAllLessons().single { it.dayOfWeek == 2 }
        assertNotEquals("1", pasted.lessonId)
        // The pasted row is a new row with its own id, holding the same name and sections and only
        // week 3.
        assertEquals(listOf("高等数学", 1, 2, "3"), listOf(pasted.lessonName, pasted.start, pasted.end, pasted.weeks))
    }
}
