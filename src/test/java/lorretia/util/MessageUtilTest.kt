/*
 * Checks how parseResponseMessage splits hand-built replies into named fields for the REQUEST_RSA
 * and LOGINSOLVE layouts. It also checks what comes out when input ends early or a zero-terminated
 * field has no zero byte.
 */
package lorretia.util

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MessageUtilTest {

    /**
     * Four bytes, low byte first: int4(3) is 3,0,0,0 and int4(-13) is -13,-1,-1,-1.
     */
    private fun int4(i: Int) = byteArrayOf(i.toByte(), (i shr 8).toByte(), (i shr 16).toByte(), (i shr 24).toByte())

    @Test
    fun parsesTheReplyLayouts() {
        val sessionkey = "abcdefghijkl".toByteArray()
        // REQUEST_RSA layout: a 12-byte session key, then rsae and rsaN, each ended by a zero
        // byte.
        val rsa = parseResponseMessage(sessionkey + "65537".toByteArray() + 0 + "12345".toByteArray() + 0,
                ResponseMsgStruct.REQUEST_RSA)
        assertArrayEquals(sessionkey, rsa["sessionkey"])
        assertEquals("65537", String(rsa.getValue("rsae")))
        assertEquals("12345", String(rsa.getValue("rsaN")))

        // LOGINSOLVE layout: 4-byte code, 12-byte session key, one ok byte, and two
        // zero-terminated dates (the empty lastfail is just its zero). Then come failcount and
        // subuser at 4 bytes each, and ckey takes the rest, inner zero byte included.
        val solve = parseResponseMessage(int4(ResponseMsgStruct.LOGINSOLVE.code) + sessionkey + 1 + "gestern".toByteArray() + 0 + 0 +
                int4(3) + int4(7) + byteArrayOf(9, 0, 8), ResponseMsgStruct.LOGINSOLVE)
        assertEquals(ResponseMsgStruct.LOGINSOLVE.code, lorretia.Ckutil.byteArray2int(solve.getValue("msgCode")))
        assertArrayEquals(byteArrayOf(1), solve["ok"])
        assertEquals("gestern", String(solve.getValue("lastlogin")))
        assertEquals("", String(solve.getValue("lastfail")))
        assertEquals(3, lorretia.Ckutil.byteArray2int(solve.getValue("failcount")))
        assertEquals(7, lorretia.Ckutil.byteArray2int(solve.getValue("subuser")))
        assertArrayEquals(byteArrayOf(9, 0, 8), solve["ckey"])
    }

    @Test
    fun shortInputGivesEmptyParts() {
        // Input stops two bytes into the session key, so sessionkey gets those two bytes and index
        // is empty.
        val store = parseResponseMessage(int4(-13) + byteArrayOf(1, 2), ResponseMsgStruct.STOREDATA)
        assertArrayEquals(byteArrayOf(1, 2), store["sessionkey"])
        assertArrayEquals(ByteArray(0), store["index"])

        // ohne Null-Byte nimmt der Teil den ganzen Rest
        val cert = parseResponseMessage(int4(1) + ByteArray(12) + "abc".toByteArray(), ResponseMsgStruct.CHECKSERVERCERT)
        assertEquals("abc", String(cert.getValue("returnChallenge")))
    }
}
