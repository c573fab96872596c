package lorretia

/**
 * Hashes the stored bytes, optionally followed by a salt, with SHA-256 and returns HLEN (32)
 * bytes.
 */
class Sha256 constructor(pw: ByteArray) {
	
	/**
	 * Copied, so later changes to the caller's array cannot change the hash.
	 */
	private val pw = pw.clone()
	
	@JvmOverloads
	fun genHash(salt: ByteArray = ByteArray(0)): ByteArray {
		val bytelen = pw.size + salt.size
		// Rounds up to a multiple of 64. For example, 55 bytes become 64 and leave 9 free, while
		// 56 bytes also become 64 but leave only 8.
		var message64byte = bytelen + if (bytelen % 64 == 0) 0 else 64 - (bytelen % 64)
		// padding byte and 8 length bytes need room, otherwise append one more chunk
		if (message64byte - bytelen < 9) message64byte += 64
		
		val message = ByteArray(message64byte)
		System.arraycopy(pw, 0, message, 0, pw.size)
		System.arraycopy(salt, 0, message, pw.size, salt.size)
		
		message[bytelen] = 0x80.toByte() // Insert Byte 10000000
		
		var i = bytelen + 1
		while (i < message64byte - 8) message[i++] = 0x00.toByte() //insert Zero Bytes: 00000000 ... 00000000
			
		val bitlen = bytelen.toLong() * 8 // message length in bits, saved in the last chunk
		// bitlen is saved at the end of buffer  (big-endian / network byte order)
		
		
		i = message64byte - 8 // last 8 bytes (=64bit)  reserved für Länge der Nachricht
		// bytelen is an Int, so bitlen stays below 2^34 and these three top bytes are always zero.
		message[i++] = 0x00.toByte()
		message[i++] = 0x00.toByte()
		message[i++] = 0x00.toByte()
		message[i++] = (bitlen ushr 32).toByte() // ab 512 MiB
		message[i++] = (bitlen ushr 24).toByte()
		message[i++] = (bitlen ushr 16).toByte()
		message[i++] = (bitlen ushr 8).toByte()
		message[i++] = (bitlen ushr 0).toByte()
		
		//  message finished
		
		var w = IntArray(64) //  Array mit 64 Integer words 0..63
		var a = 0
		var b = 0
		var c = 0
		var d = 0
		var e = 0
		var f = 0
		var g = 0
		var h = 0
		
		var s0 = 0
		var s1 = 0
		
		// The starting state is set afresh on every call, so genHash can run repeatedly on one
		// instance with the same result.
		var h0 = 0x6A09E667
		var h1 = 0xBB67AE85.toInt()
		var h2 = 0x3C6EF372
		var h3 = 0xA54FF53A.toInt()
		var h4 = 0x510E527F
		var h5 = 0x9B05688C.toInt()
		var h6 = 0x1F83D9AB
		var h7 = 0x5BE0CD19
		
		
		i = 0
		while (i < message.size) {
			a = h0
			b = h1
			c = h2
			d = h3
			e = h4
			f = h5
			g = h6
			h = h7
			var j = 0
			
			while (j < 16) {        // copy current chunk into first 16 words of w
				// Words are read big-endian, and "and 0xff" stops negative bytes from
				// sign-extending into the higher bits.
				w[j] = ((message[i + j * 4].toInt() and 0xff) shl 24) or
						((message[i + j * 4 + 1].toInt() and 0xff) shl 16) or
						((message[i + j * 4 + 2].toInt() and 0xff) shl 8) or
						(message[i + j * 4 + 3].toInt() and 0xff)
				j++
			}
			var hi = 16
			while (hi < 64) { // Extend first 16 words to remaining 48 words w[16 .. 63] of the message schedule array

				// s0 is right rot 7 xor right rot 18 xor right shift 3
				// s1 is right rot 17 xor right rot 19 xor right shift 10
				s0 = rightrot(w[hi - 15], 7) xor rightrot(w[hi - 15], 18) xor (w[hi - 15] ushr 3)
				s1 = rightrot(w[hi - 2], 17) xor rightrot(w[hi - 2], 19) xor (w[hi - 2] ushr 10)
				// Int additions wrap around, which gives the sums modulo 2^32 that the algorithm
				// needs.
				w[hi] = w[hi - 16] + s0 + w[hi - 7] + s1
				hi++
			}
			hi = 0
			while (hi < 64) {
				s0 = rightrot(a, 2) xor rightrot(a, 13) xor rightrot(a, 22)
				s1 = rightrot(e, 6) xor rightrot(e, 11) xor rightrot(e, 25)
				val maj = (a and b) xor (a and c) xor (b and c)
				val ch = (e and f) xor (e.inv() and g)
				val t1 = h + s1 + ch + k[hi] + w[hi]
				val t2 = s0 + maj
				// The order matters because each register takes its neighbour's old value before
				// that value is overwritten.
				h = g
				g = f
				f = e
				e = d + t1
				d = c
				c = b
				b = a
				a = t1 + t2
				hi++
			}
			h0 += a
			h1 += b
			h2 += c
			h3 += d
			h4 += e
			h5 += f
			h6 += g
			h7 += h
			i += 64
		}
		// Each hN is written big-endian into four bytes, filling from the end. For example, h7
		// fills bytes 28..31 with its lowest byte at 31.
		val hash = ByteArray(HLEN)
		var ind = HLEN - 1
		while (ind >= 0) {
			if (ind >= 28) {
				hash[ind] = h7.toByte(); h7 = h7 ushr 8
			} else if (ind >= 24) {
				hash[ind] = h6.toByte(); h6 = h6 ushr 8
			} else if (ind >= 20) {
				hash[ind] = h5.toByte(); h5 = h5 ushr 8
			} else if (ind >= 16) {
				hash[ind] = h4.toByte(); h4 = h4 ushr 8
			} else if (ind >= 12) {
				hash[ind] = h3.toByte(); h3 = h3 ushr 8
			} else if (ind >= 8) {
				hash[ind] = h2.toByte(); h2 = h2 ushr 8
			} else if (ind >= 4) {
				hash[ind] = h1.toByte(); h1 = h1 ushr 8
			} else if (ind >= 0) {
				hash[ind] = h0.toByte(); h0 = h0 ushr 8
			}
			ind--
		}
		
		
		return hash
		
	}
	
	/**
	 * Strings are hashed as their UTF-8 bytes.
	 */
	constructor(s: String) : this(s.toByteArray(Charsets.UTF_8))
	
	companion object {
		
		internal fun leftrot(x: Int, y: Int): Int {
			return (x shl y) or (x ushr (32 - y))
		}
		
		internal fun rightrot(x: Int, y: Int): Int {
			return (x ushr y) or (x shl (32 - y))
		}
		
		
		const val HLEN = 32  // 32 bytes are 256 bit
		
		// There is one constant per round, indexed by the round counter hi.
		private val k = intArrayOf(
				0x428A2F98, 0x71374491, 0xB5C0FBCF.toInt(), 0xE9B5DBA5.toInt(),
				0x3956C25B, 0x59F111F1, 0x923F82A4.toInt(), 0xAB1C5ED5.toInt(),
				0xD807AA98.toInt(), 0x12835B01, 0x243185BE, 0x550C7DC3,
				0x72BE5D74, 0x80DEB1FE.toInt(), 0x9BDC06A7.toInt(), 0xC19BF174.toInt(),
				0xE49B69C1.toInt(), 0xEFBE4786.toInt(), 0x0FC19DC6, 0x240CA1CC,
				0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
				0x983E5152.toInt(), 0xA831C66D.toInt(), 0xB00327C8.toInt(), 0xBF597FC7.toInt(),
				0xC6E00BF3.toInt(), 0xD5A79147.toInt(), 0x06CA6351, 0x14292967,
				0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13,
				0x650A7354, 0x766A0ABB, 0x81C2C92E.toInt(), 0x92722C85.toInt(),
				0xA2BFE8A1.toInt(), 0xA81A664B.toInt(), 0xC24B8B70.toInt(), 0xC76C51A3.toInt(),
				0xD192E819.toInt(), 0xD6990624.toInt(), 0xF40E3585.toInt(), 0x106AA070,
				0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5,
				0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
				0x748F82EE, 0x78A5636F, 0x84C87814.toInt(), 0x8CC70208.toInt(),
				0x90BEFFFA.toInt(), 0xA4506CEB.toInt(), 0xBEF9A3F7.toInt(), 0xC67178F2.toInt()
		)
		
	}
}
