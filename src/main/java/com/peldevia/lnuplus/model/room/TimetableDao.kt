/*
 * Declares the Room queries for lessons, users, color boxes and countdowns, and Room generates
 * their implementation. LiveData methods emit again each time their table changes, while plain
 * List methods run once on the caller's thread. Every slot of a course shares its lessonName, so
 * name-based queries change all of that course's slots. Slot-based queries also match day, start
 * and end.
 */
package com.peldevia.lnuplus.model.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * 定义数据访问对象（DAO：Data Access Object）
 */
@Dao
interface TimetableDao {
    /**
     * Room runs this query off the main thread and pushes a new list after every change to the
     * lesson table.
     */
    @Query("SELECT * FROM lesson")
    fun getAllLiveLessons(): LiveData<List<Lesson>>

    @Query("SELECT * FROM lesson")
    fun getAllLessons(): List<Lesson>

    /**
     * A lesson whose lessonId already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLessons(vararg lessons: Lesson)

    /**
     * Room matches the rows to delete by primary key only, so the other fields of the passed
     * lessons play no part.
     */
    @Delete
    fun deleteLessons(vararg lessons: Lesson)

    /**
     * Updates rows by primary key; a user with no matching row is not inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateUsers(vararg user: User)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateColorBoxes(vararg colorBox: ColorBox)

    @Delete
    fun deleteColorBoxes(vararg colorBox: ColorBox)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateCountDowns(vararg countDowns: CountDown)

    /** Deletes by the key, name and time. */
    @Delete
    fun deleteCountDowns(vararg countDowns: CountDown)

    /**
     * Empties only the lesson table; users, color boxes and countdowns stay.
     */
    @Query("DELETE FROM lesson")
    fun clearAll()

    @Query("DELETE FROM lesson WHERE lessonName = :lessonName")
    fun deleteLessonsByName(lessonName: String)

    /**
     * The backticks are needed because end is an SQL keyword. Every slot with this lessonName gets
     * the same day and sections.
     */
    @Query("UPDATE lesson SET dayOfWeek = :dayOfWeek, start = :start, `end` = :end WHERE lessonName = :lessonName")
    fun updateLessonSlot(lessonName: String, dayOfWeek: Int, start: Int, end: Int)

    @Query("UPDATE lesson SET dayOfWeek = :dayOfWeek, start = :start, `end` = :end, weeks = :weeks WHERE lessonName = :lessonName")
    fun updateLessonSlotWeeks(lessonName: String, dayOfWeek: Int, start: Int, end: Int, weeks: String)

    /**
     * The name, day, start and end together pick one slot of the course; other slots keep their
     * weeks.
     */
    @Query("UPDATE lesson SET weeks = :weeks WHERE lessonName = :lessonName AND dayOfWeek = :dayOfWeek AND start = :start AND `end` = :end")
    fun updateSlotWeeks(lessonName: String, dayOfWeek: Int, start: Int, end: Int, weeks: String)

    /**
     * If two rows share name, day, start and end, both are deleted.
     */
    @Query("DELETE FROM lesson WHERE lessonName = :lessonName AND dayOfWeek = :dayOfWeek AND start = :start AND `end` = :end")
    fun deleteLessonSlot(lessonName: String, dayOfWeek: Int, start: Int, end: Int)

    /**
     * Finds slots by their old name, day, start and end, then rewrites every column except
     * lessonId, startTime and endTime. With no match, nothing changes.
     */
    @Query("UPDATE lesson SET lessonName = :newLessonName, dayOfWeek = :newDayOfWeek, start = :newStart, `end` = :newEnd, teacher = :newTeacher, location = :newLocation, weeks = :newWeeks, color = :newColor WHERE lessonName = :oldLessonName AND dayOfWeek = :oldDayOfWeek AND start = :oldStart AND `end` = :oldEnd")
    fun replaceLesson(
        oldLessonName: String,
        oldDayOfWeek: Int,
        oldStart: Int,
        oldEnd: Int,
        newLessonName: String,
        newDayOfWeek: Int,
        newStart: Int,
        newEnd: Int,
        newTeacher: String,
        newLocation: String,
        newWeeks: String,
        newColor: String
    )

    /**
     * Renames every slot of the course at once and keeps their other columns.
     */
    @Query("UPDATE lesson SET lessonName = :lessonName WHERE lessonName = :oldLessonName")
    fun renameLesson(oldLessonName: String, lessonName: String)

    @Query("UPDATE lesson SET color = :backgroundColor WHERE lessonName = :lessonName")
    fun updateLessonColor(lessonName: String, backgroundColor: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUsers(vararg user: User)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertColorBoxes(vararg colorBox: ColorBox)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCountDowns(vararg countDowns: CountDown)

    /**
     * The table is written Colorbox here and colorbox below; SQLite ignores case in table names,
     * so both reach the ColorBox table.
     */
    @Query("SELECT * FROM Colorbox WHERE colorId = :colorId")
    fun getColorBox(colorId: Int): ColorBox

    @Query("SELECT * FROM colorbox")
    fun getAllLiveColorBoxes(): LiveData<List<ColorBox>>

    @Query("SELECT * FROM user")
    fun getAllLiveUsers(): LiveData<List<User>>

    @Query("SELECT * FROM countdown")
    fun getAllLiveCountDowns(): LiveData<List<CountDown>>

    /**
     * Works like getAllLiveCountDowns but keeps only rows of one cdType.
     */
    @Query("SELECT * FROM countdown WHERE cdType = :cdType")
    fun observeCountDowns(cdType: Int): LiveData<List<CountDown>>

    @Query("SELECT * FROM countdown")
    fun getAllCountDowns(): List<CountDown>

    /**
     * Matches the stored year, month and day exactly; hour and minute are not checked.
     */
    @Query("SELECT * FROM countdown WHERE year = :year AND month = :month AND day = :day")
    fun queryCountDownsOn(year: Int, month: Int, day: Int): List<CountDown>
}
