/*
 * Holds 27 mutable values (ints, strings, booleans and one list of strings) and gives them value
 * semantics by hand: equals compares every field, hashCode mixes the same fields in the same
 * order, and toString prints them all. Because equals and hashCode read exactly the same fields,
 * two instances that compare equal always hash equal, so all three methods must be kept in step
 * when a field is added or removed. All properties are var, so changing one after an instance is
 * stored in a hash-based set or map changes its hash, and it can no longer be found there.
 */
package com.peldevia.lnuplus.model

import java.util.ArrayList

class LessonStyle(
    var weekCount: Int,
    var height: Int,
    var textSize: Int,
    var textColor: String,
    var showWeekend: Boolean,
    var widthDistant: Int,
    var heightDistant: Int,
    var count: Int,
    var round: Int,
    var showTeacher: Boolean,
    var padding: Int,
    var alpha: Int,
    var showTime: Boolean,
    var showTimeCount: Boolean,
    var timeTextSize: Int,
    var lessonTime: ArrayList<String>,
    var dateColor: String,
    var dateAndTimeTextColor: String,
    var showNotInThisWeek: Boolean,
    var startMonth: Int,
    var startDay: Int,
    var detailShowNotInThisWeek: Boolean,
    var sundayFirst: Boolean,
    var calenderMode: Boolean,
    var textLeft: Boolean,
    var nextDay: Boolean,
    var nextDayTime: Int
) {
    /**
     * The identity check returns early when an instance is compared with itself. Otherwise the
     * is-test rejects null and other types and smart-casts other, so each field can be compared,
     * stopping at the first mismatch. lessonTime uses ArrayList equality, so the same strings in a
     * different order count as different.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is LessonStyle &&
                this.weekCount == other.weekCount &&
                this.height == other.height &&
                this.textSize == other.textSize &&
                this.textColor == other.textColor &&
                this.showWeekend == other.showWeekend &&
                this.widthDistant == other.widthDistant &&
                this.heightDistant == other.heightDistant &&
                this.count == other.count &&
                this.round == other.round &&
                this.showTeacher == other.showTeacher &&
                this.padding == other.padding &&
                this.alpha == other.alpha &&
                this.showTime == other.showTime &&
                this.showTimeCount == other.showTimeCount &&
                this.timeTextSize == other.timeTextSize &&
                this.lessonTime == other.lessonTime &&
                this.dateColor == other.dateColor &&
                this.dateAndTimeTextColor == other.dateAndTimeTextColor &&
                this.showNotInThisWeek == other.showNotInThisWeek &&
                this.startMonth == other.startMonth &&
                this.startDay == other.startDay &&
                this.detailShowNotInThisWeek == other.detailShowNotInThisWeek &&
                this.sundayFirst == other.sundayFirst &&
                this.calenderMode == other.calenderMode &&
                this.textLeft == other.textLeft &&
                this.nextDay == other.nextDay &&
                this.nextDayTime == other.nextDayTime
    }

    // Booleans contribute 1 or 0 to the hash
    override fun hashCode(): Int {
        // Starts from weekCount and folds in each later field as 31 * result + field, and Int
        // overflow wraps silently. Each field's effect is multiplied by 31 once for every field
        // after it. If two styles differ only by nextDayTime 3 versus 4, their hashes differ by
        // exactly 1, while a difference in weekCount is scaled by 31 twenty-six times.
        var result = weekCount
        result = 31 * result + height
        result = 31 * result + textSize
        result = 31 * result + textColor.hashCode()
        result = 31 * result + (if (showWeekend) 1 else 0)
        result = 31 * result + widthDistant
        result = 31 * result + heightDistant
        result = 31 * result + count
        result = 31 * result + round
        result = 31 * result + (if (showTeacher) 1 else 0)
        result = 31 * result + padding
        result = 31 * result + alpha
        result = 31 * result + (if (showTime) 1 else 0)
        result = 31 * result + (if (showTimeCount) 1 else 0)
        result = 31 * result + timeTextSize
        // Depends on the list's contents and order, so editing lessonTime in place also changes
        // this hash.
        result = 31 * result + lessonTime.hashCode()
        result = 31 * result + dateColor.hashCode()
        result = 31 * result + dateAndTimeTextColor.hashCode()
        result = 31 * result + (if (showNotInThisWeek) 1 else 0)
        result = 31 * result + startMonth
        result = 31 * result + startDay
        result = 31 * result + (if (detailShowNotInThisWeek) 1 else 0)
        result = 31 * result + (if (sundayFirst) 1 else 0)
        result = 31 * result + (if (calenderMode) 1 else 0)
        result = 31 * result + (if (textLeft) 1 else 0)
        result = 31 * result + (if (nextDay) 1 else 0)
        result = 31 * result + nextDayTime
        return result
    }

    /**
     * Prints fields in declaration order, with lessonTime in the list's bracketed form. The
     * dateAndTimeTextColor and startMonth labels are split across literals, but they join into
     * continuous name=value pairs in the output.
     */
    override fun toString(): String {
        return "LessonStyle(weekCount=$weekCount, height=$height, textSize=$textSize, textColor=$textColor, " +
                "showWeekend=$showWeekend, widthDistant=$widthDistant, heightDistant=$heightDistant, " +
                "count=$count, round=$round, showTeacher=$showTeacher, padding=$padding, alpha=$alpha, " +
                "showTime=$showTime, showTimeCount=$showTimeCount, timeTextSize=$timeTextSize, " +
                "lessonTime=$lessonTime, dateColor=$dateColor, dateAndTimeTextColor" +
                "=$dateAndTimeTextColor, showNotInThisWeek=$showNotInThisWeek, startMonth" +
                "=$startMonth, startDay=$startDay, detailShowNotInThisWeek=$detailShowNotInThisWeek, " +
                "sundayFirst=$sundayFirst, calenderMode=$calenderMode, textLeft=$textLeft, " +
                "nextDay=$nextDay, nextDayTime=$nextDayTime)"
    }


}
