package app.crypto

import com.peldevia.lnuplus.model.QingGuoUserBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The QingGuo request format: the query encoded with the key ("param") and its signature ("param2"). */
class RequestParamsTest {

    @Test
    fun queriesAreEncodedWithTheKeyAndSigned() {
        // 'a'+'Y'+6 = 192, 'b'+'O'+6 = 183; "192183" in base 36, six characters
        assertEquals("0044af", RequestParams.encodeWithKey("ab", "YOUR_SIGN_KEY"))
        // Worked out apart from the app for "appver=android2.5.107&action=getAgent&xxmc="
        assertEquals(mapOf(
            "param" to "3a06kp3iccwh2f15d43fd1go3erlth2d851t2dt9ua24buze39etac3brinp3fyor232uq293cxjsl3np35w00004b",
            "param2" to "E3A747C8B6D6C47619469B51CD4E1816",
            "token" to "00000",
            "appinfo" to "android2.5.107"), RequestParams.buildAgentParams())
    }

    @Test
    fun signedInRequestsCarryTheUsersTokenAndLoginNeedsItsFields() {
        // Only the token is checked; the other fields just make a valid user.
        val user = QingGuoUserBean(userid = "u1", uuid = "x", usertype = "STU", token = "tk-1")
        assertEquals("tk-1", RequestParams.buildScheduleParams(user)["token"])
        assertEquals("tk-1", RequestParams.buildCourseParams(null, null, "3", "20231", user)["token"])
        // Without a signed-in user, login carries the token "00000", the same one buildAgentParams
        // sends.
        assertEquals("00000", RequestParams.buildLoginParams("10140", null, null, null, "2021001", "pw")!!["token"])
        // A password that is only a space counts as missing: no parameters are built.
        assertNull(RequestParams.buildLoginParams("10140", null, null, null, "2021001", " "))
    }
}
