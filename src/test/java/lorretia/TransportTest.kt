/*
 * Drives LorreTia's protocol steps against a PlStubServer started for the class. connect runs
 * ping, RSA request, pre-key exchange and certificate check in that order, and login adds the
 * password login on top. The tests cover a certificate check under another key, right and wrong
 * passwords, storing with seq checks, password change, and session expiry and logoff. Each test
 * uses its own account, because several of them change it.
 */
package lorretia

import lorretia.error.WebError
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.PlStubServer

/** Die Transport-Jobs von LorreTia gegen den Stand-in Server, erreicht ueber die Proxy-Einstellung */
class TransportTest {

    companion object {
        lateinit var server: PlStubServer

        @BeforeAll
        @JvmStatic
        fun startServer() {
            server = PlStubServer(0, listOf("anna:geheim", "bert:alt", "carl:kurz", "dora:x")).start()
            System.setProperty("lorretia.serverKeyRSAN", server.certN)
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("lorretia.serverKeyRSAN")
        }

        /**
         * Each step builds on the one before, and the certificate check has to pass with the key
         * set in startServer.
         */
        fun connect(): LorreTia {
            val lt = LorreTia()
            lt.setProxy("localhost", server.port.toString(), true)
            assertTrue(lt.runPing())
            lt.runRequestRSA()
            lt.runExchangePreKey()
            assertTrue(lt.checkServerCertificate())
            return lt
        }

        fun login(user: String, password: String): LorreTia = connect().also { assertTrue(it.login(user, password)) }
    }

    @Test
    fun serverCertificateUnderAnotherKeyFails() {
        // ohne die Einstellung gilt der fest eingetragene Schluessel, den der Stand-in nicht hat
        System.clearProperty("lorretia.serverKeyRSAN")
        // LorreTia is built while the property is cleared. finally puts it back right away, even
        // if the constructor throws, so only this client uses the built-in key.
        val lt = try { LorreTia() } finally { System.setProperty("lorretia.serverKeyRSAN", server.certN) }
        lt.setProxy("localhost", server.port.toString(), true)
        assertTrue(lt.runPing())
        lt.runRequestRSA()
        lt.runExchangePreKey()
        assertFalse(lt.checkServerCertificate())
    }

    @Test
    fun loginWithRightAndWrongPassword() {
        // A wrong password gives false rather than an exception.
        assertFalse(connect().login("anna", "falsch"))
        val lt = login("anna", "geheim")
        // die unbeantwortete Challenge zaehlt als Fehlversuch
        assertEquals(1, lt.failCnt)
        // anna is first in the account list given to the server, and her subUser is 1.
        assertEquals(1, lt.subUser)
        // Record 100 of a new account reads back as INITIAL.
        assertEquals("INITIAL", String(lt.getData(100)))
        // An unknown user throws WebError instead of returning false.
        assertThrows<WebError> { connect().login("niemand", "x") }
    }

    @Test
    fun storeReadStoreDeleteAndStaleSeq() {
        val lt = login("bert", "alt")
        val id = lt.storeData(0, "Konto 1234".toByteArray(), 0)
        assertTrue(id > 102)
        assertEquals("Konto 1234", String(lt.getData(id)))
        // lastSeq is 1 after the first store and read, and 2 after the update.
        assertEquals(1, lt.lastSeq)
        lt.storeData(id, "Konto 5678".toByteArray(), 1)
        assertEquals("Konto 5678", String(lt.getData(id)))
        assertEquals(2, lt.lastSeq)
        // mit veralteter seq (in einer anderen Sitzung geaendert)
        val e = assertThrows<WebError> { lt.storeData(id, "alt".toByteArray(), 1) }
        assertTrue(e.message!!.contains("Code = '17'"), e.message)
        lt.deleteData(id)
        assertThrows<WebError> { lt.getData(id) }
    }

    @Test
    fun changePasswordThenOnlyTheNewOneLogsIn() {
        // changepw runs on one session; fresh connections then try the old and the new password.
        login("carl", "kurz").changepw("neu")
        assertFalse(connect().login("carl", "kurz"))
        val lt = login("carl", "neu")
        // Record 100 still reads INITIAL under the new password.
        assertEquals("INITIAL", String(lt.getData(100)))
    }

    @Test
    fun sessionExpiresAndLogoff() {
        val lt = login("dora", "x")
        // Sets SESSIONEXPIRES to 1 through the parameter record, using seq 0; the sleep of 1200 ms
        // outlasts it.
        lt.storeData(lt.STOREID_PARMNOCRYPT, "SESSIONEXPIRES\u22b31\n".toByteArray(), 0)
        Thread.sleep(1200)
        val e = assertThrows<WebError> { lt.getData(100) }
        // Code 7 is the server's error for a session that is no longer valid.
        assertTrue(e.message!!.contains("Code = '7'"), e.message)

        val lt2 = login("dora", "x")
        lt2.logoff()
        // After logoff the same client can no longer read.
        assertThrows<WebError> { lt2.getData(100) }
    }
}
