/*
 * Holds eleven mutable strings for one user record, all defaulting to the empty string, so an
 * instance can be built with no arguments and have its fields filled in afterwards. equals,
 * hashCode and toString all cover the same eleven fields, so two instances compare equal only when
 * every string matches, and equal instances always hash equal.
 */
package com.peldevia.lnuplus.model

class QingGuoUserBean(
    var flag: String = "",
    var msg: String = "",
    var xqdlzh: String = "",
    var xm: String = "",
    var userid: String = "",
    var uuid: String = "",
    var xqzh: String = "",
    var xxdm: String = "",
    var xxmc: String = "",
    var usertype: String = "",
    var token: String = ""
) {
    /**
     * The identity check returns early. Otherwise the is-test rejects null and other types, then
     * the fields are compared in order and the first mismatch ends the check.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else other is QingGuoUserBean &&
                this.flag == other.flag &&
                this.msg == other.msg &&
                this.xqdlzh == other.xqdlzh &&
                this.xm == other.xm &&
                this.userid == other.userid &&
                this.uuid == other.uuid &&
                this.xqzh == other.xqzh &&
                this.xxdm == other.xxdm &&
                this.xxmc == other.xxmc &&
                this.usertype == other.usertype &&
                this.token == other.token
    }

    override fun hashCode(): Int {
        var result = flag.hashCode()
        result = 31 * result + msg.hashCode()
        result = 31 * result + xqdlzh.hashCode()
        result = 31 * result + xm.hashCode()
        result = 31 * result + userid.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + xqzh.hashCode()
        result = 31 * result + xxdm.hashCode()
        result = 31 * result + xxmc.hashCode()
        result = 31 * result + usertype.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }

    override fun toString(): String {
        return "QingGuoUserBean(flag=$flag, msg=$msg, xqdlzh=$xqdlzh, xm=$xm, userid=$userid, " +
                "uuid=$uuid, xqzh=$xqzh, xxdm=$xxdm, xxmc=$xxmc, usertype=$usertype, token=$token)"
    }


}
