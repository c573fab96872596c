/*
 * Turns a string or byte array into one BigInteger by reading its bytes as base-256 digits, least
 * significant first, and encrypts it by raising it to e modulo N. Decrypt raises the decimal
 * ciphertext to d modulo N and splits the result back into UTF-8 bytes. All three operations share
 * the fields e, d and N, which each constructor sets last from the caller's values. A round trip
 * returns the text only while the text's number stays below N.
 */
package lorretia

import java.math.BigInteger
import java.security.SecureRandom

class Rsa {

    private lateinit var e:BigInteger
    private lateinit var d:BigInteger
    private lateinit var N:BigInteger

    /**
     * The BigInteger constructors read this as the size of each generated prime. Property
     * initializers run before those constructor bodies, so the value there is 256, and changing it
     * afterwards has no effect on them.
     */
    var bitlength:Int = 256 //default 256

    /**
     * Both string constructors parse decimal digits through BigInteger(String), so any other
     * character throws NumberFormatException.
     */
    constructor(e:String, d:String, N:String):this(BigInteger(e), BigInteger(d), BigInteger(N))        //for encrypt/decrypt

    constructor(e:String, N:String):this(BigInteger(e),BigInteger(N))         //für verify/encrypt

    constructor(e:BigInteger, d:BigInteger, N:BigInteger){

        //*** Erzeuge große Primzahlen
        val r = SecureRandom()
        val p = BigInteger.probablePrime(bitlength, r)
        val q = BigInteger.probablePrime(bitlength, r)
        // phi = (p-1)(q-1) is the totient of N = p*q, and it is the modulus used to find d as the
        // inverse of e.
        val phi = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE))
        this.N = p.multiply(q)

        //*** kleine Zahl e ungleich Modul von phi
        this.e = BigInteger.probablePrime(bitlength / 2, r)
        while (phi.gcd(this.e).compareTo(BigInteger.ONE) > 0
            && this.e.compareTo(phi) < 0) {
            this.e.add(BigInteger.ONE)
        }

        //*** d mit Modinverse
        this.d = this.e.modInverse(phi)

        // The constructor arguments overwrite the generated values, so encrypt and decrypt use
        // exactly the e, d and N passed in.
        this.e = e
        this.d = d
        this.N = N
    }

    constructor(e:BigInteger, N:BigInteger){

        //*** Erzeuge große Primzahlen
        val r = SecureRandom()
        val p = BigInteger.probablePrime(bitlength, r)
        val q = BigInteger.probablePrime(bitlength, r)
        val phi = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE))
        this.N = p.multiply(q)

        //*** kleine Zahl e ungleich Modul von phi
        this.e = BigInteger.probablePrime(bitlength / 2, r)
        while (phi.gcd(this.e).compareTo(BigInteger.ONE) > 0
            && this.e.compareTo(phi) < 0) {
            this.e.add(BigInteger.ONE)
        }

        //*** d mit Modinverse
        this.d = this.e.modInverse(phi)

        this.e = e
        this.N = N
    }


    /**
     * Example: "AB" gives bytes 65 and 66, so the number is 65 + 66*256 = 16961, and the result is
     * 16961^e mod N written in decimal.
     */
    fun encrypt(text:String):String {
        return(string2bignum(text).modPow(e, N).toString())
    }


    fun encrypt(bytestream:ByteArray):String {
        return(bytearray2bignum(bytestream).modPow(e, N).toString())
    }


    fun decrypt(zahl:String):String {
        return(bignum2string(BigInteger(zahl).modPow(d, N)))
    }


    /**
     * Takes base-256 digits off the low end as chars 0..255, and ISO-8859-1 maps each char back to
     * one byte before UTF-8 decoding. Example: 16961 mod 256 = 65 ('A'), 16961/256 = 66 ('B'),
     * then 0 ends the loop, giving "AB". Zero yields an empty string, and trailing zero bytes of
     * the original text are lost.
     */
    private fun bignum2string(b:BigInteger):String {
        var s = ""
        var b = b
        val c256 = BigInteger("256")
        while (b.compareTo(BigInteger.ZERO) != 0) {
            s += b.mod(c256).toChar()
            b = b.divide(c256)
        }
        return String(s.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)   // Ziffern sind die UTF-8 Bytes
    }


    private fun string2bignum(str:String):BigInteger {
        var bi = BigInteger("0")
        var mult = BigInteger("1")
        val c256 = BigInteger("256")

        for (x in str.toByteArray(Charsets.UTF_8)) {   // Zeichen über 255 als mehrere Bytes
            bi = bi.add(mult.multiply(BigInteger.valueOf((0xFF and x.toInt()).toLong())))
            mult = mult.multiply(c256)
        }
        return(bi)
    }


    private fun bytearray2bignum(b:ByteArray):BigInteger {
        var bi = BigInteger("0")
        var mult = BigInteger("1")
        val c256 = BigInteger("256")
        for (y in b){
            bi = bi.add(mult.multiply(BigInteger.valueOf((0xFF and y.toInt()).toLong())))
            mult = mult.multiply(c256)
        }
        return(bi)
    }


    /**
     * Reads bytes most significant first, the reverse of bytearray2bignum: [1, 2] gives 1*256 + 2
     * = 258 here but 1 + 2*256 = 513 there.
     */
    private fun bytearray2bignum2(b:ByteArray):BigInteger {
        val c256 = BigInteger("256")
        var bi = BigInteger("0")
        for (y in b) {
            bi = (bi.multiply(c256))
            bi = bi.add(BigInteger.valueOf((0xFF and y.toInt()).toLong()))
        }
        return(bi)
    }

    companion object {
        @JvmStatic
        fun main(args:Array<String>){

            val NServer = BigInteger("150108723652518077100249300486683815970940048513403697683409785510894364860275320914369394851882605495302846809417226345174379286694943674357995687755429132702614069402370805692507135146717258729052216625811035983987199056681889790739096064133319873472696389943757487705419172001542296637496548390519051749089")
            val eServer = BigInteger("65537")          //server public key
            val dServer = BigInteger("0")              //server private key (not included)

            // Builds the instance from fixed server values, then prints the decimal ciphertext of
            // a sample string.
            val rsa = (Rsa(eServer, dServer, NServer))  //Init mit RSA-Keys des Servers, für encrypt/decrypt
            val C = (rsa.encrypt("GanzGeheimerText"))
            println("GeheimText = $C")

            println("decrypt: " + rsa.decrypt("86881494446912426946559456258017288695957920299649013747346797306734422111371276446124931751299020996688779765096264197656320080582230453683528419511648131879337203210132049613448043132356542764283539696080998648032061775421110841442991179119942520537124854758887293469151798756668762638309045469016842075807"))


        }
    }

}
