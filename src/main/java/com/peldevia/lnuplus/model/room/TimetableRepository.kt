/*
 * Wraps the timetable DAO for the rest of the app, and most calls pass straight through on the
 * caller's thread. Only lesson and countdown inserts and lesson deletes go through AsyncTask
 * subclasses, so they finish later and a read made right after them may not see the change. The
 * three LiveData fields are fetched once in init, after the DAO field is set. getUniqueLessons and
 * isUniqueLesson together drop lesson rows that repeat another row's shown fields.
 */
package com.peldevia.lnuplus.model.room

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import app.crypto.CourseWeek

class TimetableRepository(context: Context) {
    /**
     * Declared nullable, so a method using !! throws if it is null, while one using ?. skips the
     * call without notice.
     */
    private val timetableDao: TimetableDao? = TimetableDatabase.getDatabase(context).timetableDao()
    private val allLiveUser: LiveData<List<User>>
    private val allLiveLesson: LiveData<List<Lesson>>
    private val allLiveCountDown: LiveData<List<CountDown>>

    /**
     * Returns before the insert happens; the AsyncTask does the insert on a background thread.
     */
    fun insertCountDowns(vararg countDowns: CountDown) {
        InsertCountDown(timetableDao).execute(*countDowns)
    }

    fun insertLessons(vararg lesson: Lesson) {
        InsertLesson(timetableDao).execute(*lesson)
    }

    fun getAllLiveCountDowns(): LiveData<List<CountDown>> {
        return allLiveCountDown
    }

    /**
     * Runs on the caller's thread, unlike insertCountDowns.
     */
    fun deleteCountDown(countDown: CountDown) {
        timetableDao!!.deleteCountDowns(countDown)
    }

    fun getAllCountDowns(): List<CountDown> {
        return timetableDao!!.getAllCountDowns()
    }

    /**
     * Keeps the first row of each group of equal rows, in the order the DAO returns them. For
     * example, rows A, A2 and B, where A2 equals A in the fields isUniqueLesson checks, give [A,
     * B]. Each row scans the growing list, so the cost grows with the square of the row count.
     */
    fun getUniqueLessons(): List<Lesson> {
        val uniqueList = ArrayList<Lesson>()
        val lessonList = timetableDao!!.getAllLessons()
        lessonList.forEach {
            if (isUniqueLesson(uniqueList,it)){
                uniqueList.add(it)
            }
        }
        return uniqueList
    }

    /**
     * CourseWeek.month is lowered by one before the lookup, so stored months must be one less than
     * CourseWeek's. For example, CourseWeek.month 3 queries rows with month 2.
     */
    fun getTodayCountDowns(): List<CountDown> {
        return timetableDao!!.queryCountDownsOn(
                CourseWeek.year,
                CourseWeek.month - 1,
                CourseWeek.dayOfMonth)
    }

    /**
     * Changes only slots matching all four old values; lessonId, startTime and endTime keep their
     * stored values.
     */
    fun updateLesson(lesson: Lesson, oldLessonName: String, oldDayOfWeek: Int, oldStart: Int, oldEnd: Int) {
        timetableDao?.replaceLesson(
                oldLessonName,
                oldDayOfWeek,
                oldStart,
                oldEnd,
                lesson.lessonName,
                lesson.dayOfWeek,
                lesson.start,
                lesson.end,
                lesson.teacher,
                lesson.location,
                lesson.weeks,
                lesson.color
        )
    }

    fun renameLesson(oldLessonName: String, lessonName: String) {
        timetableDao?.renameLesson(oldLessonName, lessonName)
    }

    fun updateColorBox(colorBox: ColorBox) {
        timetableDao!!.updateColorBoxes(colorBox)
    }

    fun deleteColorBox(colorBox: ColorBox) {
        timetableDao!!.deleteColorBoxes(colorBox)
    }

    fun getAllLiveColorBoxes(): LiveData<List<ColorBox>> {
        return timetableDao!!.getAllLiveColorBoxes()
    }

    fun observeCountDowns(cdType: Int): LiveData<List<CountDown>> {
        return timetableDao!!.observeCountDowns(cdType)
    }

    fun setSlotWeeks(lessonName: String, dayOfWeek: Int, start: Int, end: Int, weeks: String) {
        // Only this slot of the course changes. An empty weeks string means its last week was
        // removed, so the slot's row goes.
        if (weeks.isEmpty()) {
            timetableDao?.deleteLessonSlot(lessonName, dayOfWeek, start, end)
        } else {
            timetableDao?.updateSlotWeeks(lessonName, dayOfWeek, start, end, weeks)
        }
    }

    fun updateLessonColor(lessonName: String, backgroundColor: String) {
        timetableDao?.updateLessonColor(lessonName, backgroundColor)
    }

    /**
     * Returns at once; the delete runs later on a background thread.
     */
    fun deleteLessons(vararg lessons: Lesson) {
        DeleteLesson(timetableDao).execute(*lessons)
    }

    fun deleteLessonsByName(lessonName: String) {
        timetableDao!!.deleteLessonsByName(lessonName)
    }

    fun clearAll() {
        timetableDao!!.clearAll()
    }

    fun insertColorBox(colorBox: ColorBox) {
        timetableDao!!.insertColorBoxes(colorBox)
    }

    fun getColorBox(colorId: Int): ColorBox {
        return timetableDao!!.getColorBox(colorId)
    }

    /**
     * Compares name, day, start, end, location, teacher and weeks, and returns false at the first
     * match. Color, lessonId, startTime and endTime are ignored.
     */
    private fun isUniqueLesson(list: List<Lesson>, lesson: Lesson): Boolean {
        list.forEach {
            if (it.lessonName == lesson.lessonName
                    && it.dayOfWeek == lesson.dayOfWeek
                    && it.start == lesson.start
                    && it.end == lesson.end
                    && it.location == lesson.location
                    && it.teacher == lesson.teacher
                    && it.weeks == lesson.weeks) {
                return false
            }
        }
        return true
    }

    /**
     * The DAO is a public var, not a constructor argument, so it must be set before execute, or
     * the !! in doInBackground throws.
     */
    @SuppressLint("StaticFieldLeak")
    class InsertUser() : AsyncTask<User, Void, Void>() {
        var timetableDao: TimetableDao? = null
        override fun doInBackground(vararg user: User): Void? {
            timetableDao!!.insertUsers(*user)
            return null
        }
    }

    /**
     * Takes the DAO in its constructor, as InsertLesson and DeleteLesson do.
     */
    private class InsertCountDown(private val timetableDao: TimetableDao?) : AsyncTask<CountDown, Void, Void>() {
        override fun doInBackground(vararg countDowns: CountDown): Void? {
            timetableDao!!.insertCountDowns(*countDowns)
            return null
        }
    }

    private class InsertLesson(private val timetableDao: TimetableDao?) : AsyncTask<Lesson, Void, Void>() {
        override fun doInBackground(vararg lessons: Lesson): Void? {
            timetableDao!!.insertLessons(*lessons)
            return null
        }
    }


    @SuppressLint("StaticFieldLeak")
    class UpdateUser : AsyncTask<User, Void, Void>() {
        var timetableDao: TimetableDao? = null
        override fun doInBackground(vararg user: User): Void? {
            timetableDao!!.updateUsers(*user)
            return null
        }
    }

    /**
     * Like UpdateUser, this needs timetableDao set before execute.
     */
    @SuppressLint("StaticFieldLeak")
    class UpdateCountDown : AsyncTask<CountDown, Void, Void>() {
        var timetableDao: TimetableDao? = null
        override fun doInBackground(vararg countDown: CountDown): Void? {
            timetableDao!!.updateCountDowns(*countDown)
            return null
        }
    }

    class DeleteLesson(private val timetableDao: TimetableDao?) : AsyncTask<Lesson, Void, Void>() {
        override fun doInBackground(vararg lesson: Lesson): Void? {
            timetableDao!!.deleteLessons(*lesson)
            return null
        }

    }

    /**
     * Kotlin runs property initializers and init blocks in file order, so timetableDao is already
     * set here. The !! smart-casts it to non-null for the next two calls.
     */
    init {
        allLiveUser = timetableDao!!.getAllLiveUsers()
        allLiveLesson = timetableDao.getAllLiveLessons()
        allLiveCountDown = timetableDao.getAllLiveCountDowns()
    }
}
