/*
 * Drives the score look-up screen under Robolectric against the StandInServer. Each test resets
 * the database, the cached score list and the lesson list, then opens MainActivity once before
 * starting SearchScoreActivity and following what it does. With no saved password, the look-up
 * asks LoginActivity for a result. The test builds that LoginActivity from the intent the look-up
 * sent, logs in, and passes the result code back with receiveResult; the scores are then read from
 * the recycler's text. A saved user number, with a password encrypted under the R.string.pw key,
 * lets the look-up log in by itself. Outcomes arrive asynchronously, so tests poll with
 * TestData.waitFor and finish by checking that no callback thread is left stuck.
 */
package com.peldevia.lnuplus.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.crypto.CryptoUtil
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.TestData
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.ScoreData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Score look-up (issue 11) against the stand-in academic system's student 2021010101. */
@RunWith(RobolectricTestRunner::class)
class ScoreTest {
    /**
     * A getter, not a stored value, so every access reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The default shared-preferences file, where login writes user_no and the encrypted pw that
     * the assertions read back.
     */
    private val prefs get() = app.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestData.freshDatabase()
        // Cleared so that a list left by an earlier test cannot pass for a result; the
        // wrong-password test asserts it is still null.
        ScoreData.scoreList = null
        standin.StandInServer.start()
        InitData.lessonList = ArrayList() // as SplashActivity leaves it
        // The look-up opens from the main screen's Today tab, which has written the default colour pool
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The intent the Today tab's chip_search_score sends. */
    private fun startSearch() =
        Robolectric.buildActivity(SearchScoreActivity::class.java, Intent(app, SearchScoreActivity::class.java)).setup().get()

    /**
     * Fills both fields, sets the agreement box (ticked by default) and the remember box (unticked
     * by default), then clicks login. It does not wait, so callers poll for the outcome.
     */
    private fun logIn(activity: Activity, sno: String, password: String, agree: Boolean = true, remember: Boolean = false) {
        activity.findViewById<EditText>(R.id.edit_sno).setText(sno)
        activity.findViewById<EditText>(R.id.edit_password).setText(password)
        activity.findViewById<CheckBox>(R.id.checkBox_agree).isChecked = agree
        activity.findViewById<CheckBox>(R.id.checkBox_remember).isChecked = remember
        activity.findViewById<android.view.View>(R.id.fab_to_login).performClick()
    }

    /**
     * The result is the texts of the laid-out rows joined with commas.
     */
    private fun shownScores(search: SearchScoreActivity): String {
        val list = search.findViewById<RecyclerView>(R.id.score_recycler)
        // Waits for the adapter to be set. The list is measured with unspecified specs and laid
        // out at 1000 by 3000 pixels, because a RecyclerView creates no row views until it has
        // been laid out.
        TestData.waitFor { list.adapter != null }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        return TestData.texts(list).joinToString()
    }

    @Test
    fun firstVisitLogsInThroughLoginActivityAndListsTheScores() {
        val search = startSearch()
        // With no saved password, the look-up's first step is to start LoginActivity for a result
        // with request code 18.
        val request = shadowOf(search).nextStartedActivityForResult
        assertEquals(18, request.requestCode)
        assertTrue(request.intent.getBooleanExtra("score", false))

        // The login screen is built from the intent the look-up sent, so it carries the score
        // extra set to true.
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        logIn(login, "2021010101", "lnu@2021", remember = true)
        TestData.waitFor { login.isFinishing }
        assertEquals(2, shadowOf(login).resultCode)
        assertEquals("2021010101", prefs.getString("user_no", null))
        // The password is stored as hex ciphertext; decrypting it with the R.string.pw key gives
        // back the typed password.
        assertEquals("lnu@2021", CryptoUtil.decryptFromHex(prefs.getString("pw", ""), app.getString(R.string.pw)))
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())

        // Passing result code 2 back makes the look-up list the scores. The third course shows "-"
        // where the other courses show a mark.
        shadowOf(search).receiveResult(request.intent, 2, null)
        assertEquals("高等数学, 92, 学分：5   课程类别：必修, 大学英语, 85, 学分：4   课程类别：必修, " +
                "中国近现代史纲要, -, 学分：3   课程类别：选修", shownScores(search))
    }

    @Test
    fun secondVisitLogsInWithTheRememberedPassword() {
        // The remembered student is not the one the other tests use, so the single listed course
        // shows that the saved credentials were used.
        prefs.edit().putString("user_no", "2022020202")
            .putString("pw", CryptoUtil.encryptToHex("abc12345", app.getString(R.string.pw))).commit()

        val search = startSearch()
        // No activity is started, because the saved password goes straight to the log-in.
        assertNull(shadowOf(search).nextStartedActivity)
        assertEquals("程序设计基础, 88, 学分：4   课程类别：必修", shownScores(search))
    }

    @Test
    fun wrongPasswordShowsTheFailureAndNoList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra("score", true)).setup().get()
        logIn(login, "2021010101", "wrong", remember = true)
        TestData.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertNull(ScoreData.scoreList)
        // The failed login writes no password, even though remember was ticked.
        assertEquals("", prefs.getString("pw", ""))

        // A remembered password that the system no longer takes
        prefs.edit().putString("user_no", "2021010101").putString("pw", CryptoUtil.encryptToHex("wrong", app.getString(R.string.pw))).commit()
        // Reset so that the wait below can only see the toast from the remembered-password
        // attempt.
        ShadowToast.reset()
        val search = startSearch()
        TestData.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        // When the log-in fails, no adapter is set, so no list is shown.
        assertNull(search.findViewById<RecyclerView>(R.id.score_recycler).adapter)
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }

    @Test
    fun untickedAgreementBlocksTheLoginAndBackClosesTheLookUp() {
        val search = startSearch()
        val request = shadowOf(search).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        logIn(login, "2021010101", "lnu@2021", agree = false)
        // The toast is checked with no wait right after the click, so the agreement check produces
        // it within the click itself.
        assertEquals("请仔细阅读上方《用户协议》后勾选“同意用户协议”按钮", ShadowToast.getTextOfLatestToast())
        // No fragment was added, so no loading dialog appeared and no log-in began.
        assertTrue(login.supportFragmentManager.fragments.isEmpty())

        // single() requires that the toolbar has exactly one ImageButton child, which is the
        // navigation button clicked here.
        val toolbar = login.getToolbar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is android.widget.ImageButton }.performClick()
        assertTrue(login.isFinishing)
        assertEquals(0, shadowOf(login).resultCode)
        // Handing result code 0 back makes the look-up finish too.
        shadowOf(search).receiveResult(request.intent, 0, null)
        assertTrue(search.isFinishing)
    }

    @Test
    fun olderTwinScoreLoginActivityLogsInAndReturns2() {
        // Built with no intent extra. This screen also logs in, fills ScoreData.scoreList and
        // returns 2.
        val login = Robolectric.buildActivity(ScoreLoginActivity::class.java).setup().get()
        logIn(login, "2021010101", "lnu@2021")
        TestData.waitFor { login.isFinishing }
        assertEquals(2, shadowOf(login).resultCode)
        assertEquals("高等数学", ScoreData.scoreList!![0].lessonName)
        assertEquals("2021010101", prefs.getString("user_no", null))
        assertEquals(emptyList<Thread>(), TestData.stuckCallbackThreads())
    }
}
