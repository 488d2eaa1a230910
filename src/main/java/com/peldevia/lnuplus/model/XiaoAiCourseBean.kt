/*
 * Holds one course entry's fields as plain values, with the day as an Int and the user ID as a
 * Long.
 */
package com.peldevia.lnuplus.model

data class XiaoAiCourseBean(
        var name : String,//	课程名称
        var teacher : String,//	上课教师
        var position : String,//上课地点
        var day : Int,//  	上课日期
        var style : String,//课程类型
        var deviceId : String, //当前音箱的设备ID
        var userId : Long,//使用者ID（小米账号，可超出Int）
        var weeks : String,
        var sections : String,
        var extend : String
)
