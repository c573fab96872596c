/*
 * Checks three things: that Aes round-trips and rejects a wrong key, changed bytes and short
 * input; that Md5, Sha256 and SHA256stream give the same digests as the JDK's MessageDigest; and
 * that Rsa keeps characters above 255 through encrypt and decrypt.
 */
package lorretia

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import kotlin.random.Random
import lorretia.error.WebError
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CryptoTest {

    /**
     * Sets the key, as every caller has to before encrypt or decrypt.
     */
    private fun aes(key: ByteArray) = Aes(2).apply { setKey(key) }

    @Test
    fun aesRoundTripAndOtherKeyFails() {
        val key = Random.nextBytes(Aes.AESKEYLEN + Aes.HMACKEYLEN)
        val plain = "Geheimer Text äöü".toByteArray()
        val crypted = aes(key).encrypt(plain)
        // From byte 16 on comes the ciphertext after the IV, so the plain text must not appear
        // there.
        assertFalse(crypted.copyOfRange(16, 16 + plain.size).contentEquals(plain))
        assertArrayEquals(plain, aes(key).decrypt(crypted))

        // anderer Schluessel, veraenderte Daten, zu kurze Daten: immer ein WebError
        val otherKey = PBKDF2("falsch", "EinGanzAnderesSalz53", 10, Aes.AESKEYLEN + Aes.HMACKEYLEN).createKey()
        assertThrows<WebError> { aes(otherKey).decrypt(crypted) }
        // Byte 20 lies in the ciphertext, so the stored MAC no longer matches.
        crypted[20] = (crypted[20] + 1).toByte()
        assertThrows<WebError> { aes(key).decrypt(crypted) }
        // 10 bytes is below the 64-byte minimum.
        assertThrows<WebError> { aes(key).decrypt(ByteArray(10)) }
    }

    @Test
    fun md5AndSha256MatchTheJdk() {
        // The padding adds one 0x80 byte plus an 8-byte length, so 55 bytes still fit in one
        // 64-byte block and 56 need two; 119 and 120 do the same at two blocks.
        for (len in listOf(0, 3, 55, 56, 63, 64, 65, 119, 120, 200)) {
            val data = Random.nextBytes(len)
            val md5 = MessageDigest.getInstance("MD5").digest(data)
            val sha = MessageDigest.getInstance("SHA-256").digest(data)
            assertArrayEquals(md5, Md5(data).genHash(), "Md5 $len")
            assertArrayEquals(sha, Sha256(data).genHash(), "Sha256 $len")
            // PBKDF2 haengt das Salz hinten an
            val cut = len / 3
            assertArrayEquals(md5, Md5(data.copyOf(cut)).genHash(data.copyOfRange(cut, len)), "Md5 Salz $len")
            assertArrayEquals(sha, Sha256(data.copyOf(cut)).genHash(data.copyOfRange(cut, len)), "Sha256 Salz $len")
        }

        // ab 512 MiB passt die Laenge in Bit nicht mehr in 32 Bit
        val mib = Random.nextBytes(1 shl 20)
        val stream = SHA256stream()
        val jdk = MessageDigest.getInstance("SHA-256")
        repeat(512) { stream.SHA256add(mib); jdk.update(mib) }
        assertArrayEquals(jdk.digest(), stream.SHA256finalize(), "SHA256stream 512 MiB")
    }

    @Test
    fun rsaRoundTripKeepsCharsAbove255() {
        // A 1024-bit JDK key, whose e, d and n are passed to Rsa as decimal strings.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val pub = keys.public as RSAPublicKey
        val rsa = Rsa(pub.publicExponent.toString(), (keys.private as RSAPrivateKey).privateExponent.toString(), pub.modulus.toString())
        // € and ŝ lie above U+00FF; ü is just below it.
        assertEquals("Schlüssel 20 € ŝ", rsa.decrypt(rsa.encrypt("Schlüssel 20 € ŝ")))
    }
}
