/*
 * Mutable data class holding a begin year string, a maxCount, a term and a time string.
 */
package com.peldevia.lnuplus.model

data class SuperBean(var beginYear: String, var maxCount: Int, var term:String ,var time : String)
