/*
 * Derives a key of derivedKeyLength bytes from a password and salt in PBKDF2 style, with Md5 keyed
 * by the password as the pseudo-random function. createKey computes one 16-byte block per
 * deriveBlock call, concatenates the blocks and truncates to the requested length. deriveBlock
 * hashes the salt plus a big-endian block counter, then repeatedly rehashes and XORs each result
 * into the block.
 */
package lorretia

import kotlin.experimental.xor
import kotlin.random.Random

class PBKDF2 {

    private val pseudoRandomFunction : Md5
    private val salt : ByteArray
    private val iterations : Int
    private val hLen : Int
    private val derivedKeyLength : Int

    /**
     * @param password das Passwort
     * @param saltString das Salz
     */
    constructor(password : String, saltString : String, iterations : Int, derivedKeyLength: Int) {
        // Each genHash call hashes the password bytes followed by its argument, so the password
        // acts as the function's key.
        pseudoRandomFunction = Md5(password)
        hLen = pseudoRandomFunction.hLen
        salt = saltString.toByteArray(Charsets.UTF_8)
        this.iterations = iterations
        this.derivedKeyLength = derivedKeyLength
    }

    fun createKey() : ByteArray {

        // Anzahl der Bloecke (parameter l)
        val l = derivedKeyLength / hLen + if (derivedKeyLength % hLen == 0)
            0
        else
            1

        val T = ByteArray(l*hLen)
        (0 until l).forEach {
            // Block numbers start at 1, and block n fills bytes from (n-1)*16 onward.
            System.arraycopy(deriveBlock(pseudoRandomFunction, salt, iterations, it + 1), 0, T, it * hLen, hLen)
        }

        return if (derivedKeyLength % hLen == 0)
            T
        else
            T.copyOf(derivedKeyLength)
    }

    private fun deriveBlock(
        pseudoRandFunc: Md5,
        salt: ByteArray,
        iterations: Int,
        block: Int
    ): ByteArray {

        /**
         * [salt] || Bloecke 32bit
         */

        val uTmp1 = salt.copyOf(salt.size + 4)

        // Appends the counter big-endian, so block 1 adds 00 00 00 01.
        uTmp1[salt.size] = block.shr(24).toByte()
        uTmp1[salt.size + 1] = block.shr(16).toByte()
        uTmp1[salt.size + 2] = block.shr(8).toByte()
        uTmp1[salt.size + 3] = block.shr(0).toByte()

        var uTmp2 = pseudoRandFunc.genHash(uTmp1)
        val uRes = uTmp2.copyOf(uTmp2.size)

        var uIdx = 0

        // Runs iterations - 1 times after the first hash, so an iterations value of 1 or less
        // returns only that first hash.
        while (uIdx < iterations - 1) {
            uIdx++
            uTmp2 = pseudoRandFunc.genHash(uTmp2)
            (0 until hLen).forEach {
                uRes[it] = uRes[it] xor uTmp2[it]
            }
        }

        return uRes
    }

    /*
       Hilfsfunktion, die [len] zufaellige Elemente aus dem Alphabet 0..9, 'A'..'Z' und 'a'..'z' als List liefert.
    */
    internal fun randomString(len : Int) : List<Any> = (0 until len).map { AB[Random.nextInt(AB.size)] }

    companion object {
        /**
         * Ints appear as single digits when the list is printed or joined.
         */
        internal val AB : List<Any> = (0..9) + ('A'..'Z') + ('a'..'z')

        @JvmStatic
        fun main(args: Array<String>) {
            // Requests 32 bytes, two full blocks, each computed with 7755 hashes.
            val p = PBKDF2("passwort", "salzig12345", 7755, 32)
            val b = p.createKey()
            val s = "PBKDF2 = " + Ckutil.byteArray2hex(b)
            println(s)
        }
    }
}
