/*
 * Room entity storing a named color body, keyed by colorId.
 */
package com.peldevia.lnuplus.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ColorBox(
        @PrimaryKey
        val colorId:Int,
        val colorName:String,
        val colorBody:String
)
