/*
 * Mutable data class with twenty fields, including day, sectionstart, sectionend, teacher, school
 * and year strings. Every String field is nullable and every Int field is non-null, so callers
 * must handle absent text but always get numbers.
 */
package com.peldevia.lnuplus.model

data class SuperLessonBean(
    var autoEntry: String?,
    var courseld: Int,
    var courseMark: Int,
    var courseType: Int,
    var day: Int,
    var endSchoolYear: String?,
    var id: Int,
    var locale: String?,
    var maxCount: Int,
    var name: String?,
    var period: String?,
    var schoolId: Int,
    var schoolName: String?,
    var sectionend: Int,
    var sectionstart: Int,
    var semester: String?,
    var smartPeriod: String?,
    var startSchoolYear: String?,
    var teacher: String?,
    var verifyStatus: Int
)
