/*
 * Holds a mutable pair of strings, dm and mc, with equality, hashing and printing over both. The
 * hash works out to 31 * dm.hashCode() + mc.hashCode().
 */
package com.peldevia.lnuplus.model

class QingGuoXueQiBean(
    var dm: String,
    var mc: String
) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is QingGuoXueQiBean &&
                this.dm == other.dm &&
                this.mc == other.mc
    }

    override fun hashCode(): Int {
        var result = dm.hashCode()
        result = 31 * result + mc.hashCode()
        return result
    }

    override fun toString(): String {
        return "QingGuoXueQiBean(dm=$dm, mc=$mc)"
    }
}
