/*
 * Holds one process-wide, nullable ScoreBean list in a companion object; it stays null until some
 * caller assigns it.
 */
package com.peldevia.lnuplus.model

class ScoreData {
    companion object {
        var scoreList : ArrayList<ScoreBean>? = null
    }
}
