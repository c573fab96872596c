/*
 * Computes a SHA-256 digest incrementally. SHA256add collects input in a 64-byte buffer and hands
 * every complete block to process512Bit, which mixes it into the eight running words h0..h7.
 * SHA256finalize pads the leftover bytes with 0x80, zeros and the 64-bit bit length, compresses
 * the last one or two blocks, and writes h0..h7 out as 32 bytes. The calls must be any number of
 * adds followed by a single finalize.
 */
package lorretia

class SHA256stream(){

    //initialize hash values as first 32 bits of the fractional parts of the square roots of the first 8 primes
    private var h0 = 0x6a09e667
    /**
     * Hex values above 0x7fffffff are written as negative literals, which are their
     * two's-complement Int form, because a hex literal that large would be a Long.
     */
    private var h1 = -0x4498517b  //0xbb67ae85
    private var h2 = 0x3c6ef372
    private var h3 = -0x5ab00ac6  //0xa54ff53a
    private var h4 = 0x510e527f
    private var h5 = -0x64fa9774  //0x9b05688c
    private var h6 = 0x1f83d9ab
    private var h7 = 0x5be0cd19

    /**
     * rest holds the trailing input bytes that do not yet fill a 64-byte block, and restlen stays
     * between 0 and 63 after every add.
     */
    private val rest = ByteArray(64)
    private var restlen:Int = 0                                             //übrige Bytes im Puffer
    /**
     * This counts the total bytes ever passed to SHA256add, and finalize turns it into the bit
     * length written at the end of the padding.
     */
    private var bytecount:Long = 0


    val hLen:Int get() = HLEN

    /**
     * An empty array takes the early return and changes nothing. Example: with restlen = 10 and
     * 200 new bytes, the first block takes 54 message bytes and the loop processes bytes 54..117
     * and 118..181. The last 18 bytes go to rest, since 10 + 200 = 3*64 + 18.
     */
    fun SHA256add(message:ByteArray) {
        val length = message.size
        val msg64 = ByteArray(64)
        bytecount += length

        if(length+restlen < 64){
            System.arraycopy(message,0,rest,0 + restlen,length+0)    //add all message to rest
            restlen+=length
            return
        }


        //If m or rest are equal to >= 64 bytes we can process a 512-bit chunk
        System.arraycopy(rest,0,msg64,0,restlen)                   //start message with rest
        System.arraycopy(message,0,msg64,restlen,64-restlen)       //add useful message

        process512Bit(msg64)                                        //process the first message chunk
        var idx=64-restlen

        while(idx+64 <= length) {
            System.arraycopy(message,idx,msg64,0,64)
            process512Bit(msg64)
            idx+=64
        }

        System.arraycopy(message,idx,rest,0,length-idx)
        restlen = length-idx
    }

    /**
     * Finalize shifts h0..h7 down to zero while writing the digest, so calling it again or adding
     * more input does not continue this hash.
     */
    fun SHA256finalize():ByteArray {
        val bitlen = bytecount*8
        var msg64 = ByteArray(64)

        // Example: restlen = 56 leaves 8 free bytes, one short of the 9 needed, so two blocks are
        // compressed. restlen = 55 leaves exactly 9 and takes the else branch.
        if(64-restlen < 9){
            msg64 = rest.copyOf(64)
            msg64[restlen]=0x80.toByte()
            msg64.fill(0x00,restlen+1,64)            //no room for the length: pad this block with 0x80 and zeros, length goes into an extra block
            process512Bit(msg64)
            // Clears the first block's data so the second block is all zeros up to the length
            // field.
            msg64.fill(0x00,0,56)
        }
        else {
            msg64 = rest.copyOf(64)
            msg64[restlen]=0x80.toByte()
            msg64.fill(0x00,restlen+1,56)
        }

        // The bit length is stored big-endian in bytes 56..63. For example, 3 input bytes give 24,
        // so byte 63 is 24 and the others are 0.
        msg64[56]=( bitlen.ushr(56)).toByte()
        msg64[57]=( bitlen.ushr(48)).toByte()
        msg64[58]=( bitlen.ushr(40)).toByte()
        msg64[59]=( bitlen.ushr(32)).toByte()
        msg64[60]=( bitlen.ushr(24)).toByte()
        msg64[61]=( bitlen.ushr(16)).toByte()
        msg64[62]=( bitlen.ushr(8)).toByte()
        msg64[63]=( bitlen.ushr(0)).toByte()

        process512Bit(msg64)

        //final Hash
        val hash = ByteArray(HLEN)
        var h = 0

        //not the fastest I guess, but ok
        for(i in HLEN-1 downTo 0){
            when (i){
                in 28..31 -> {hash[i]=h7.toByte()                 //i>=28
                    h7=h7.ushr(8)}

                in 24..27 -> {hash[i] = h6.toByte()               //i>=24
                    h6=h6.ushr(8)}

                in 20..23 -> {hash[i] = h5.toByte()               //i>=20
                    h5=h5.ushr(8)}

                in 16..19 -> {hash[i] = h4.toByte()               //i>=16
                    h4=h4.ushr(8)}

                in 12..15 -> {hash[i] = h3.toByte()               //i>=12
                    h3=h3.ushr(8)}

                in 8..11  -> {hash[i] = h2.toByte()               //i>=8
                    h2=h2.ushr(8)}

                in 4..7   -> {hash[i] = h1.toByte()               //i>=4
                    h1=h1.ushr(8)}

                in 0..3   -> {hash[i] = h0.toByte()               //i>=0
                    h0=h0.ushr(8)}
            }
        }

        return hash
    }


    private fun leftrot(x:Int, y:Int):Int{
        return ((x shl y) or (x ushr (32 - y)))
    }
    /**
     * Bits that leave the low end re-enter at the top, and the callers use amounts from 2 to 25.
     */
    private fun rightrot(x:Int, y:Int):Int{
        return ((x ushr y) or (x shl (32 - y)))
    }


    private fun process512Bit(msg:ByteArray){

        val w = IntArray(64)

        //Initialize first 16 words of the array from the message
        for(i in 0..15)
            // `and` and `shl` share precedence and group left to right, so each byte is masked to
            // 0..255 before shifting, which undoes sign extension. The four bytes form a
            // big-endian word.
            w[i] = (msg[i*4].toInt() and 0xff shl 24) or (
                    msg[i*4+1].toInt() and 0xff shl 16) or (
                    msg[i*4+2].toInt() and 0xff shl 8) or (
                    msg[i*4+3].toInt() and 0xff shl 0)

        //remaining words of working array
        for (i in 16..63){
                val s0 = rightrot(w[i - 15], 7) xor rightrot(w[i - 15], 18) xor (w[i - 15].ushr(3))
                val s1 = rightrot(w[i - 2], 17) xor rightrot(w[i - 2], 19) xor (w[i - 2].ushr(10))
                w[i] = w[i - 16] + s0 + w[i - 7] + s1
        }

        //Compression
        var a = h0
        var b = h1
        var c = h2
        var d = h3
        var e = h4
        var f = h5
        var g = h6
        var h = h7
        var s0:Int
        var s1:Int
        var maj:Int
        var ch:Int
        var t1:Int
        var t2:Int

        // Each round builds t1 and t2 from the working variables, k[i] and w[i], then moves a..g
        // down one place, with new values entering at a and e.
        for(i in 0..63){
            s0 = rightrot(a,2) xor rightrot(a,13) xor rightrot(a,22)
            s1 = rightrot(e, 6) xor rightrot(e, 11) xor rightrot(e, 25)
            maj = (a and b) xor (a and c) xor (b and c)
            ch = (e and f) xor (e.inv() and g)
            t1 = h + s1 + ch + k[i] + w[i]
            t2 = s0 + maj
            h = g
            g = f
            f = e
            e = d + t1
            d = c
            c = b
            b = a
            a = t1 + t2
        }

        //* Add the compressed chunk to the current hash value
        this.h0 += a
        this.h1 += b
        this.h2 += c
        this.h3 += d
        this.h4 += e
        this.h5 += f
        this.h6 += g
        this.h7 += h
    }

    companion object {
        /**
         * Holds one constant per compression round, indexed by i from 0 to 63. Negative entries
         * use the same two's-complement form as h1.
         */
        private  val k = intArrayOf(
                0x428a2f98, 0x71374491, -0x4a3f0431, -0x164a245b, 0x3956c25b,
                0x59f111f1, -0x6dc07d5c, -0x54e3a12b, -0x27f85568, 0x12835b01,
                0x243185be, 0x550c7dc3, 0x72be5d74, -0x7f214e02, -0x6423f959,
                -0x3e640e8c, -0x1b64963f, -0x1041b87a, 0x0fc19dc6, 0x240ca1cc,
                0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da, -0x67c1aeae,
                -0x57ce3993, -0x4ffcd838, -0x40a68039, -0x391ff40d, -0x2a586eb9,
                0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc,
                0x53380d13, 0x650a7354, 0x766a0abb, -0x7e3d36d2, -0x6d8dd37b,
                -0x5d40175f, -0x57e599b5, -0x3db47490, -0x3893ae5d, -0x2e6d17e7,
                -0x2966f9dc, -0xbf1ca7b, 0x106aa070, 0x19a4c116, 0x1e376c08,
                0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f,
                0x682e6ff3, 0x748f82ee, 0x78a5636f, -0x7b3787ec, -0x7338fdf8,
                -0x6f410006, -0x5baf9315, -0x41065c09, -0x398e870e)

        private const val HLEN = 32
    }
}
