/*
 * Room entity keyed by userId, with a password string stored beside it.
 */
package com.peldevia.lnuplus.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class User(
        @PrimaryKey
        var userId: String,
        val password:String
)
