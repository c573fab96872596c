/*
 * Gathers stateless conversion and random helpers on the companion object. Byte arrays become
 * lists of two-character lowercase hex strings, four little-endian bytes become an Int, and
 * strings convert to and from UTF-8. Alphanumeric keys and raw noise bytes can also be generated.
 */
package lorretia

import java.io.IOException
import java.security.SecureRandom
import kotlin.random.Random

/**
 * stellt einige Hilfsfunktionen bereit
 * @constructor Erzeugt ein Ckutil Object mit einigen statischen Utility Methode
 */
class Ckutil {

    companion object {

        /**
         * Sixteen lowercase digits indexed by nibble value, so index 10 yields 'a'.
         */
        private val hexdigit : List<Char> = ('0'..'9') + ('a'..'f')

        /**
         * wandelt jedes Byte in einen zweistelligen Hex-String um
         */
        fun ByteArray.toHexString(): List<String> =
                this
                        .map {
                            // Signed bytes widen to negative Ints, for example 0xAB becomes -85,
                            // but masking with 0xf0 and 0xf below still recovers the nibbles 10
                            // and 11, giving "ab".
                            it.toInt()
                        }
                        .map {
                            "" + hexdigit[(it and 0xf0).shr(4)] + hexdigit[it.and(0xf)]
                        }

        @JvmStatic
        fun byteArray2hex(b : ByteArray) : List<String> = b.toHexString()

        @JvmStatic
        fun int2hex(i : Int) : String {
            return Integer.toHexString(i)
        }

        @JvmStatic
        fun byteArray2String(b : ByteArray) : String = b.toString(Charsets.UTF_8)

        @JvmStatic
        fun byteArray2int(b : ByteArray, i : Int = 0) : Int {
            // Needs four bytes starting at i; with fewer available the method returns 0 instead of
            // throwing.
            if(b.size - i < 4)
                return 0
            // Reads little-endian, so bytes 01 02 03 04 give 0x04030201; masking with 0xff keeps
            // sign extension from spilling into higher bits.
            val b3 = b[i+3].toInt().and(0xff).shl(24)
            val b2 = b[i+2].toInt().and(0xff).shl(16)
            val b1 = b[i+1].toInt().and(0xff).shl(8)
            val b0 = b[i].toInt().and(0xff).shl(0)
            return b3 + b2 + b1 + b0
        }

        @JvmStatic
        fun string2byteArray(s : String) : ByteArray = s.toByteArray(Charsets.UTF_8)

        @JvmStatic
        @Throws(IOException::class)
        fun showbits(byteArr: ByteArray) : String = byteArr.joinToString()

        /**
         * erzeugt einen zufaelligen Schluessel der Laenge [len] aus Buchstaben und Ziffern
         */
        @JvmStatic
        fun generateRandomKey(len : Int)  : String {
            // Mixes Chars and Ints; joinToString renders each digit as its decimal text, so every
            // picked element adds exactly one character.
            val charPool: List<Any> = ('a'..'z') + ('A'..'Z') + (0..9)
            val random = SecureRandom()
            return (0 until len)
                    .map {
                        charPool[random.nextInt(charPool.size)]
                    }
                    .joinToString("")
        }

        @JvmStatic
        fun generateRandomNoise(len : Int) :  ByteArray {
            return (0 until len)
                    .map {
                        // Draws from kotlin.random.Random rather than the SecureRandom used by
                        // generateRandomKey; each value 0..255 narrows to a signed byte.
                        Random.nextInt(256).and(0xff).toByte()
                    }
                    .toByteArray()
        }

    }

}
