/*
 * Computes a 16-byte MD5 digest of a fixed byte sequence, supplied as bytes or as a UTF-8 string,
 * optionally followed by a per-call salt. Each genHash call concatenates the stored bytes with the
 * salt. It pads them to whole 64-byte blocks with a terminator byte and a 64-bit little-endian bit
 * length. It then runs four 16-step rounds per block, driven by sineTable, shifts and leftrot. No
 * field changes between calls, so the same salt always yields the same digest.
 */
package lorretia

import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException

/**
 * hinsichtlich der Implementation beziehe ich mich auf RFC 1321
 */
class Md5 {

    /**
     * Copied on construction, so later changes to the caller's array do not alter the digest.
     */
    private val pw : ByteArray

    /**
     * liefert die Anzahl der Bytes, die bei Call von genHash() als Ausgabe entstehen, unabhaengig von der Hash-Funktion
     */
    val hLen : Int

    constructor(pw : ByteArray) {
        this.hLen = HLEN
        this.pw = pw.clone()
    }

    constructor(s : String) {
        this.hLen = HLEN
        // Looking up a charset by name can throw; the fallback uses the built-in UTF-8 constant,
        // so both paths yield the same bytes.
        val bs = try {
            val decoder = Charset.forName("UTF8")
            s.toByteArray(decoder)
        } catch (e : UnsupportedCharsetException) {
            e.printStackTrace()
            s.toByteArray(Charsets.UTF_8)
        }
        this.pw = bs.clone()
    }

    /**
     * teilt in 32bit Bloecke auf, macht padding, rechnet alles durch...
     *
     * die eigentliche Hash-Funktion!
     */
    @JvmOverloads
    fun genHash(salt : ByteArray = ByteArray(0)): ByteArray {

        /** Anzahl der Eingabebytes */
        val tmpLength = pw.size + salt.size

        /**
         * auf ein Vielfaches von 64 Byte auffuellen
         */
        var defaultMessage64byte = tmpLength +
                if (tmpLength % 64 == 0) {
                    0
                } else {
                    64 - tmpLength % 64
                }
        /**
         * Falls kein Platz fuer den einbytigen Terminator [\x80] und die
         * 8 Byte Laengenangabe in dem Block vorhanden ist, fuege einfach einen neuen 64byte Padding Block ein
         */
        if (defaultMessage64byte - tmpLength < 9)
            // Example: 56 input bytes round up to 64, leaving 8 free bytes, fewer than the 9
            // needed, so the message grows to 128. With 3 input bytes, 64 leaves 61 and stays. An
            // exact multiple such as 64 also lands here, because its gap is 0.
            defaultMessage64byte += 64

        /**
         * Erstelle dynamisch ein ByteArray mit dem Inhalt aus
         * [pw] + [salt] + x"80" (Terminator-Byte 128.toByte()). Dieses ByteArray muss
         * auf ein Vielfaches von 64 Byte gebracht werden.
         */
        val message= (pw + salt + 128.toByte()) +
                /** rechts darf erst das hintere Padding beginnen. Nun fuege die hintere Laengenangabe ein:
                 * Trage die Eingabelaenge in bit darunter mittig ein.
                 * Nutze dazu das little endian Format */
                (tmpLength + 1 until defaultMessage64byte - 8).map {0.toByte()}.toByteArray() +
                /** die Laengenangabe in Bit */
                byteArrayOf(
                        (tmpLength * 8).and(0xff).toByte(),
                        (tmpLength * 8).and(0xff00).ushr(8).toByte(),
                        (tmpLength * 8).and(0xff0000).ushr(16).toByte(),
                        (tmpLength * 8).and(0xffffff.inv()).ushr(24).toByte() ) +
                byteArrayOf((tmpLength.toLong() * 8).ushr(32).toByte(), 0.toByte(), 0.toByte(), 0.toByte())

        /**
         * im Folgenden meine Umsetzung des MD5-Pseudocodes
         */
        var h0 = 0x67452301
        // Constants above 0x7fffffff are Long literals, narrowed with toInt to keep their bit
        // patterns as negative Ints.
        var h1 = 0xefcdab89.toInt()
        var h2 = 0x98badcfe.toInt()
        var h3 = 0x10325476

        var a = 0
        var b = 0
        var c = 0
        var d = 0

        var f = 0
        var g = 0

        var temp = 0

        // Only the first 16 entries are filled and read for each block; every block overwrites
        // them before use.
        var mNext = IntArray(defaultMessage64byte / 4) //(4 Byte = 32 Bit) [int]
        for (i in 0 until defaultMessage64byte step 64) {

            var mNextIndexFor32Bit = 0
            for (j in i until i + 64 step 4) {
                // Builds each 32-bit word little-endian from four message bytes, masking each byte
                // so sign extension cannot corrupt the upper bits.
                mNext[mNextIndexFor32Bit] = (message[j + 0].toInt().and(0xff)) +
                                 (message[j + 1].toInt().and(0xff).shl(8)) +
                                 (message[j + 2].toInt().and(0xff).shl(16)) +
                                 (message[j + 3].toInt().and(0xff).shl(24))
                mNextIndexFor32Bit++
            }

            a = h0
            b = h1
            c = h2
            d = h3

            // k picks the round's mixing function f and message-word index g, and also indexes
            // sineTable and shifts.
            for (k in 0 until 64) {
                if (k < 16) {
                    f = d.xor(b.and(c.xor(d)))
                    g = k
                } else if (k < 32) {
                    f = b.and(d).or(c.and(d.inv()))
                    // Example: for k = 17, g = (85 + 1) % 16 = 6.
                    g = (5 * k + 1) % 16
                } else if (k < 48) {
                    f = b.xor(c).xor(d)
                    g = (3 * k + 5) % 16
                } else {
                    f = c.xor(b.or(d.inv()))
                    g = (7 * k) % 16
                }
                // Rotates the registers: old d moves to a, old c to d, old b to c, and the new b
                // adds the rotated mix to old b.
                temp = d
                d = c
                c = b
                b += leftrot(a + f + sineTable[k] + mNext[g], shifts[k])
                a = temp
            }

            // Adds the block result to the chaining values with wrapping Int arithmetic, so the
            // next block continues from them.
            h0 += a
            h1 += b
            h2 += c
            h3 += d
        }

        val hash = ByteArray(16)
        // Writes each chaining value low byte first; after four shifts by 8, h0 = 0x12345678 has
        // produced 78 56 34 12.
        for (i in 0 until 4) {
            hash[i + 0] = h0.toByte()
            hash[i + 4] = h1.toByte()
            hash[i + 8] = h2.toByte()
            hash[i + 12] = h3.toByte()
            h0 = h0 ushr 8
            h1 = h1 ushr 8
            h2 = h2 ushr 8
            h3 = h3 ushr 8
        }
        return hash
    }

    /**
     * Rotates left by y bits; every value in shifts lies in 4..23, so neither shift amount becomes
     * 0 or 32.
     */
    private fun leftrot(x : Int, y : Int) : Int = (x shl y) or (x.ushr(32-y))

    companion object {
        // Digest size in bytes, exposed through hLen.
        private const val HLEN = 16
        // Sixty-four additive constants, one for each step k.
        private val sineTable = intArrayOf(
            0xd76aa478.toInt(),
            0xe8c7b756.toInt(),
            0x242070db,
            0xc1bdceee.toInt(),
            0xf57c0faf.toInt(),
            0x4787c62a,
            0xa8304613.toInt(),
            0xfd469501.toInt(),
            0x698098d8,
            0x8b44f7af.toInt(),
            0xffff5bb1.toInt(),
            0x895cd7be.toInt(),
            0x6b901122,
            0xfd987193.toInt(),
            0xa679438e.toInt(),
            0x49b40821,
            0xf61e2562.toInt(),
            0xc040b340.toInt(),
            0x265e5a51,
            0xe9b6c7aa.toInt(),
            0xd62f105d.toInt(),
            0x02441453,
            0xd8a1e681.toInt(),
            0xe7d3fbc8.toInt(),
            0x21e1cde6,
            0xc33707d6.toInt(),
            0xf4d50d87.toInt(),
            0x455a14ed,
            0xa9e3e905.toInt(),
            0xfcefa3f8.toInt(),
            0x676f02d9,
            0x8d2a4c8a.toInt(),
            0xfffa3942.toInt(),
            0x8771f681.toInt(),
            0x6d9d6122,
            0xfde5380c.toInt(),
            0xa4beea44.toInt(),
            0x4bdecfa9,
            0xf6bb4b60.toInt(),
            0xbebfbc70.toInt(),
            0x289b7ec6,
            0xeaa127fa.toInt(),
            0xd4ef3085.toInt(),
            0x04881d05,
            0xd9d4d039.toInt(),
            0xe6db99e5.toInt(),
            0x1fa27cf8,
            0xc4ac5665.toInt(),
            0xf4292244.toInt(),
            0x432aff97,
            0xab9423a7.toInt(),
            0xfc93a039.toInt(),
            0x655b59c3,
            0x8f0ccc92.toInt(),
            0xffeff47d.toInt(),
            0x85845dd1.toInt(),
            0x6fa87e4f,
            0xfe2ce6e0.toInt(),
            0xa3014314.toInt(),
            0x4e0811a1,
            0xf7537e82.toInt(),
            0xbd3af235.toInt(),
            0x2ad7d2bb,
            0xeb86d391.toInt()
        )
        // Sixty-four rotation amounts, one per step k, repeating a four-value pattern within each
        // 16-step round.
        private val shifts = intArrayOf(
            7,
            12,
            17,
            22,
            7,
            12,
            17,
            22,
            7,
            12,
            17,
            22,
            7,
            12,
            17,
            22,
            5,
            9,
            14,
            20,
            5,
            9,
            14,
            20,
            5,
            9,
            14,
            20,
            5,
            9,
            14,
            20,
            4,
            11,
            16,
            23,
            4,
            11,
            16,
            23,
            4,
            11,
            16,
            23,
            4,
            11,
            16,
            23,
            6,
            10,
            15,
            21,
            6,
            10,
            15,
            21,
            6,
            10,
            15,
            21,
            6,
            10,
            15,
            21
        )
    }
}
