/*
 * Holds seven mutable values for one lesson record, six strings and an Int dayOfWeek. Its
 * hand-written equals, hashCode and toString all cover the same seven fields, so matching records
 * compare and hash equal.
 */
package com.peldevia.lnuplus.model

class QingGuoLessonBean(
    var skzs: String,
    var jcxx: String,
    var kcdm: String,
    var skdd: String,
    var rkjs: String,
    var kcmc: String,
    var dayOfWeek: Int
) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else other is QingGuoLessonBean &&
                this.skzs == other.skzs &&
                this.jcxx == other.jcxx &&
                this.kcdm == other.kcdm &&
                this.skdd == other.skdd &&
                this.rkjs == other.rkjs &&
                this.kcmc == other.kcmc &&
                this.dayOfWeek == other.dayOfWeek
    }

    /**
     * Mixes the fields in declaration order as 31 * result + next. dayOfWeek is added last without
     * hashing, so records that differ only by dayOfWeek 2 versus 3 get hashes exactly 1 apart.
     */
    override fun hashCode(): Int {
        var result = skzs.hashCode()
        result = 31 * result + jcxx.hashCode()
        result = 31 * result + kcdm.hashCode()
        result = 31 * result + skdd.hashCode()
        result = 31 * result + rkjs.hashCode()
        result = 31 * result + kcmc.hashCode()
        result = 31 * result + dayOfWeek
        return result
    }

    override fun toString(): String {
        return "QingGuoLessonBean(skzs=$skzs, jcxx=$jcxx, kcdm=$kcdm, skdd=$skdd, rkjs=$rkjs, kcmc=$kcmc, dayOfWeek=$dayOfWeek)"
    }


}
