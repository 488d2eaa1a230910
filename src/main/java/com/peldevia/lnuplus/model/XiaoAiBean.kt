/*
 * Data class pairing an Int named first with a mutable list of XiaoAiCourseBean.
 */
package com.peldevia.lnuplus.model

data class XiaoAiBean(var first:Int, var courseInfos:ArrayList<XiaoAiCourseBean>)
