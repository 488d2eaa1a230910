/*
 * Seven nullable string fields, each defaulting to null, so any subset can be given.
 */
package com.peldevia.lnuplus.model

data class GDSYHGBean(

		val kcmc: String? = null,
		val kcbh: String? = null,
		val jcdm2: String? = null,
		val zcs: String? = null,
		val xq: String? = null,
		val jxcdmcs: String? = null,
		val teaxms: String? = null
)
