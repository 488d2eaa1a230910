/*
 * A Robolectric test for XiaoAiActivity. After an account id and a device id are entered, the
 * screen turns the stored lessons into seven JSON entries, one field per weekday. Once its warning
 * dialog is confirmed, it copies the focused field's entry to the clipboard. An empty id sets an
 * error on its input and produces no entry and no dialog. setUp inserts two lessons, runs the
 * splash screen so its startup work finishes, then builds the activity.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.XiaoAiBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class XiaoAiActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: XiaoAiActivity

    @Before
    fun setUp() {
        // Arguments are id, name, weekday, first and last section, weeks. For example, 1, 3, 5,
        // "2,4" comes out as day 3, sections 3,4,5 and weeks 2,4.
        TestData.freshDatabase().timetableDao().insertLessons(
            TestData.lesson("1", "高等数学", 1, 1, 2, "1-3"), TestData.lesson("2", "大学物理", 3, 3, 5, "2,4"))
        InitData.lessonList = null
        // Idling after the splash screen lets the work it posts finish before XiaoAiActivity reads
        // the lessons.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        activity = Robolectric.buildActivity(XiaoAiActivity::class.java, Intent(app, XiaoAiActivity::class.java)).setup().get()
    }

    private fun export(miId: String, deviceId: String) {
        activity.findViewById<EditText>(R.id.edit_mi_id).setText(miId)
        activity.findViewById<EditText>(R.id.edit_device_id).setText(deviceId)
        activity.findViewById<android.view.View>(R.id.button_xiaoai_copy).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * null when no dialog fragment is showing, and also null if more than one were.
     */
    private fun warning() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        .singleOrNull()?.dialog as AlertDialog?

    private fun field(i: Int) = activity.findViewById<EditText>(R.id.xiaoai_edit_0 + i)

    @Test
    fun twoIdsFillEveryLessonIntoItsDayAndCopyTheChosenEntry() {
        // The focused field chooses which day's entry is copied; field 2 is Wednesday's.
        field(2).requestFocus()
        export("1234567890123", "speaker-7")
        warning()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // Fields 0 to 6 are parsed back as XiaoAiBean, Monday first.
        val entries = (0..6).map { Gson().fromJson(field(it).text.toString(), XiaoAiBean::class.java) }
        val courses = entries.flatMap { it.courseInfos }
        // Weeks written as the range 1-3 come out expanded to 1,2,3, and sections 1 to 2 come out
        // as 1,2.
        assertEquals(listOf("高等数学 1 1,2 1,2,3", "大学物理 3 3,4,5 2,4"),
            courses.map { "${it.name} ${it.day} ${it.sections} ${it.weeks}" })
        assertTrue(courses.all { it.deviceId == "speaker-7" && it.userId == 1234567890123L })
        // Each lesson lands only in its own day: Monday and Wednesday hold one each.
        assertEquals(listOf(1, 0, 1, 0, 0, 0, 0), entries.map { it.courseInfos.size })
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(field(2).text.toString(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun emptyIdShowsItsErrorUntilFixedAndProducesNothing() {
        val miTip = activity.findViewById<TextInputLayout>(R.id.tip_mi_id)
        val deviceTip = activity.findViewById<TextInputLayout>(R.id.tip_device_id)
        export("", "speaker-7")
        assertEquals("请输入小米账号", miTip.error)
        assertNull(warning())

        export("1234567890123", "")
        // Filling the account id clears its error, while the empty device id gets its own.
        assertNull(miTip.error)
        assertEquals("请输入设备id", deviceTip.error)
        assertNull(warning())
        // No entry was written while an id was missing.
        assertEquals("", field(0).text.toString())

        export("1234567890123", "speaker-7")
        assertNull(deviceTip.error)
        // With both ids filled, no error remains and the warning appears.
        assertTrue(warning()!!.isShowing)
    }
}
