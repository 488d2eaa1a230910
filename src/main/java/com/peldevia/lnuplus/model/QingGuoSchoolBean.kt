/*
 * Holds five mutable strings for one school record and compares, hashes and prints them by value,
 * using all five fields in each of equals, hashCode and toString.
 */
package com.peldevia.lnuplus.model

class QingGuoSchoolBean(
    var xxdm: String,
    var xxmc: String,
    var pinyin: String,
    var gkksh: String,
    var serviceUrl: String
) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is QingGuoSchoolBean &&
                this.xxdm == other.xxdm &&
                this.xxmc == other.xxmc &&
                this.pinyin == other.pinyin &&
                this.gkksh == other.gkksh &&
                this.serviceUrl == other.serviceUrl
    }

    /**
     * Each string's hash is folded in as 31 * result + hash in declaration order, so swapping the
     * values of two fields usually changes the result.
     */
    override fun hashCode(): Int {
        var result = xxdm.hashCode()
        result = 31 * result + xxmc.hashCode()
        result = 31 * result + pinyin.hashCode()
        result = 31 * result + gkksh.hashCode()
        result = 31 * result + serviceUrl.hashCode()
        return result
    }

    override fun toString(): String {
        return "QingGuoSchoolBean(xxdm=$xxdm, xxmc=$xxmc, pinyin=$pinyin, gkksh=$gkksh, serviceUrl=$serviceUrl)"
    }
}
