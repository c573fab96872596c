/*
 * Authenticated symmetric encryption. encrypt puts a fresh random 16-byte IV before the
 * AES/CBC/PKCS5 ciphertext and appends an HMAC-SHA256 over IV and ciphertext. decrypt checks the
 * length, then that MAC, and only then decrypts. setKey has to run before either, because both use
 * the lateinit keys, and mac is the helper both of them share. A GeneralSecurityException from the
 * JCE comes back out as one of the lorretia.error exceptions.
 */
package lorretia

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import lorretia.error.DecryptionFailedException
import lorretia.error.EncryptionFailedException
import lorretia.error.InvalidDataReceivedException
import lorretia.error.WrongMacInEncryptedDataException

/**
 * AES im CBC-Modus mit zufaelligem IV, dahinter ein HMAC-SHA256 ueber IV und Geheimtext
 * Aufbau: IV (16 Byte) || Geheimtext || HMAC (32 Byte)
 * @param version Crypto-Protokoll-Version (derzeit nur 2)
 */
class Aes(version: Int) {

    /**
     * Set only by setKey. Calling encrypt or decrypt before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var aesKey: SecretKeySpec
    private lateinit var hmacKey: SecretKeySpec

    /**
     * [key] hat AESKEYLEN + HMACKEYLEN Bytes: vorne der AES-Schluessel, dahinter der HMAC-Schluessel
     */
    fun setKey(key: ByteArray) {
        // key needs at least 64 bytes. Bytes 0 to 31 become the AES-256 key and bytes 32 to 63 the
        // HMAC key; any further bytes are ignored. A shorter array makes copyOfRange throw.
        aesKey = SecretKeySpec(key.copyOfRange(0, AESKEYLEN), "AES")
        hmacKey = SecretKeySpec(key.copyOfRange(AESKEYLEN, AESKEYLEN + HMACKEYLEN), "HmacSHA256")
    }

    fun encrypt(data: ByteArray): ByteArray {
        val crypted = try {
            // A new IV on every call, so encrypting the same data twice gives different output.
            val iv = ByteArray(IVLEN).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
            // The result here is IV followed by ciphertext. For example, 17 bytes of data pad to
            // 32 bytes, so this gives 48 bytes.
            iv + cipher.doFinal(data)
        } catch (e: GeneralSecurityException) {
            throw EncryptionFailedException("Verschluesselung fehlgeschlagen: $e")
        }
        // The MAC covers the IV too, so a changed IV is caught as well. In the 17-byte example the
        // output is 48 + 32 = 80 bytes.
        return crypted + mac(crypted)
    }

    fun decrypt(data: ByteArray): ByteArray {
        // The minimum is IV + one block + MAC = 16 + 16 + 32 = 64 bytes, because PKCS5 padding
        // always yields at least one block.
        if (data.size < IVLEN + BLOCKLEN + MACLEN)
            throw InvalidDataReceivedException("Verschluesselte Daten zu kurz: ${data.size}")
        val crypted = data.copyOfRange(0, data.size - MACLEN)
        // The MAC is checked before any decryption. Changed bytes, or a key whose HMAC half
        // differs, stop here and never reach the cipher.
        if (!MessageDigest.isEqual(mac(crypted), data.copyOfRange(data.size - MACLEN, data.size)))
            throw WrongMacInEncryptedDataException("HMAC der verschluesselten Daten falsch")
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The IV is read back from the first 16 bytes of crypted, and the ciphertext is
            // everything after it up to the MAC.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(crypted, 0, IVLEN))
            cipher.doFinal(crypted, IVLEN, crypted.size - IVLEN)
        } catch (e: GeneralSecurityException) {
            // Bad padding behind a valid MAC ends up here.
            throw DecryptionFailedException("Entschluesselung fehlgeschlagen: $e")
        }
    }

    /**
     * Creates a new Mac on each call. encrypt uses it to append the MAC and decrypt to recompute
     * it, and it reports EncryptionFailedException even when called from decrypt.
     */
    private fun mac(data: ByteArray): ByteArray = try {
        Mac.getInstance("HmacSHA256").run {
            init(hmacKey)
            doFinal(data)
        }
    } catch (e: GeneralSecurityException) {
        throw EncryptionFailedException("HMAC fehlgeschlagen: $e")
    }

    /**
     * The two key lengths are public so that callers can size the key for setKey. The private ones
     * describe the layout: a 16-byte IV and AES block and a 32-byte HMAC-SHA256 output.
     */
    companion object {
        const val AESKEYLEN = 32
        const val HMACKEYLEN = 32
        private const val IVLEN = 16
        private const val BLOCKLEN = 16
        private const val MACLEN = 32
    }
}
