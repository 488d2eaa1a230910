/*
 * Holds four mutable strings for one score entry and gives them value equality, hashing and a
 * printable form over all four.
 */
package com.peldevia.lnuplus.model

class ScoreBean(var lessonName: String,
                var lessonScore: String,
                var score: String,
                var info: String){
    /**
     * Scores are compared as text, so values such as "90" and "90.0" make two entries unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else other is ScoreBean && this.lessonName == other.lessonName &&
                this.lessonScore == other.lessonScore &&
                this.score == other.score &&
                this.info == other.info

    }

    override fun hashCode(): Int {
        var result = lessonName.hashCode()
        result = 31 * result + lessonScore.hashCode()
        result = 31 * result + score.hashCode()
        result = 31 * result + info.hashCode()
        return result
    }

    override fun toString(): String {
        return "ScoreBean(lessonName=$lessonName, lessonScore=$lessonScore, score=$score, info=$info)"
    }


}
