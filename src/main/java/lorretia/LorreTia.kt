/*
 * Implements a client for a remote record store that exchanges binary commands with a server over
 * HTTP POST. A session has to run in order. runRequestRSA fetches a session key and the server's
 * RSA public key. runExchangePreKey sends an RSA-encrypted random secret from which the transport
 * AES key is derived. checkServerCertificate can then check the server against a fixed RSA key.
 * login unlocks the data key. Only after that do storeData, getData, deleteData and changepw work,
 * each sending a transport-encrypted command buffer. Every reply hands back a new session key that
 * replaces the stored one, so each call relies on the key the previous call left behind.
 */
package lorretia

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.security.SecureRandom
import lorretia.error.WebError
import lorretia.plconnection.PlConnection
import lorretia.plconnection.PlConnectionCodes
import lorretia.util.ResponseMsgStruct.*
import lorretia.util.parseAs

class LorreTia {

    /**
     * Candidate endpoints; findConnection tries them in random order and keeps the first one that
     * answers a ping.
     */
    private val plUrlList = arrayOf(
        "http://secure1.service.example/sec/pl",
        "http://secure2.service.example/sec/pl",
        "http://secure3.service.example/sec/pl"
    )

    /**
     * Sent with each request after the RSA step; starts as zero bytes of length SESSIONKEYLEN, is
     * overwritten from the replies and is set to the bytes of NOSESSION by logoff.
     */
    private var sessionkey = ByteArray(PlConnectionCodes.SESSIONKEYLEN)
    private var transportKey = ByteArray(0)
    /**
     * Sent as the Cookie header on every connection; replaced only in runRequestRSA, and only when
     * the connection reports a value.
     */
    private var loadBalanceCookie = "initial"

    /**
     * Set by runRequestRSA; runExchangePreKey and checkServerCertificate read them, so calling
     * either first throws UninitializedPropertyAccessException.
     */
    private lateinit var rsae: String
    private lateinit var rsaN: String

    /**
     * Assigned only in runExchangePreKey, and every later encrypted request uses it, so that step
     * must come before login and the data calls.
     */
    private lateinit var aesTransport: Aes //mit transportschlüssel
    /**
     * Assigned only on a successful login; storeData and getData need it for every index except
     * STOREID_PARMNOCRYPT.
     */
    private lateinit var aesData: Aes //mit nutzerschlüssel
    /**
     * Assigned only on a successful login; changepw reads it, so it fails before any login has
     * succeeded.
     */
    private lateinit var dataKey: ByteArray  // Userkey um ihn im changepw neu zu crypten


    //mit welchem rsakey die challenge im checkServerCertificate verschluesselt wird
    //(der Modulus laesst sich mit -Dlorretia.serverKeyRSAN=... durch einen anderen ersetzen)
    private val serverKeyRSAe = "65537"
    private val serverKeyRSAN = System.getProperty("lorretia.serverKeyRSAN") ?:
        "150108723652518077100249300486683815970940048513403697683409785510894364860275320914369394851882605495302846809417226345174379286694943674357995687755429132702614069402370805692507135146717258729052216625811035983987199056681889790739096064133319873472696389943757487705419172001542296637496548390519051749089"

    // client protokoll version und crypto protokoll version
    companion object {
        private const val MY_PL_VERSION = 1
        private const val MY_CRYPT_VERSION = 2
        /**
         * Little-endian encoding of a command code or a length field, for example 258 becomes
         * bytes 2, 1, 0, 0.
         */
        private fun int2byte(zahl: Int): ByteArray = byteArrayOf(
            (zahl ushr 0 and 0xFF).toByte(),
            (zahl ushr 8 and 0xFF).toByte(),
            (zahl ushr 16 and 0xFF).toByte(),
            (zahl ushr 24 and 0xFF).toByte()
        )
    }


    // values from login
    private var loginOK = false


    // results from login
    var lastLogin = ""
    var lastFail = ""
    var failCnt = 0
    var subUser = 0
    var lastSeq  = 0

    /**
     * storeData and getData skip aesData for this index, so this record is stored and returned
     * without the user key.
     */
    val STOREID_PARMNOCRYPT = 102 // Das hier ist die INDEX nummer für den PARAMETER DATENSATZ

    /**
     * Cached endpoint: makeConnection only searches while this is null, and logoff sets it back to
     * null so the next call searches again.
     */
    var selectedURL: URL? = null

    val connectedUrl
        get() = selectedURL?.toString()

    /**
     * Changes JVM-wide system properties, so it affects every HttpURLConnection in the process,
     * not just this instance.
     */
    fun  setProxy(host: String, port: String, useProxy: Boolean) {
        val props = System.getProperties()
        props["http.proxySet"] = if (useProxy) "true" else "false"
        if (useProxy) {
            System.setProperty("http.proxyHost", host)
            System.setProperty("http.proxyPort", port)
        } else {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    /**
     * Reading outputStream forces the connection to open here, so an unreachable host gives null
     * now instead of an error later; any Throwable is turned into null.
     */
    private fun openConnectionFromUrl(url: URL) : HttpURLConnection? {
        return try {
            val conn = url.openConnection() as HttpURLConnection
            conn.doOutput = true
            conn.setRequestProperty("User-Agent", "pl1")
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setRequestProperty("Cookie", loadBalanceCookie)
            conn.requestMethod = "POST"
            conn.outputStream // make network request
            conn
        }  catch (_: Throwable) { null }
    }

    /**
     * Drops URLs that fail to parse and throws WebError only if none parse; the sequence then
     * opens connections one at a time and stops at the first that passes a ping, returning null if
     * none does.
     */
    private fun findConnection(urlList: List<String>): URL? =
        urlList
            .shuffled()
            .mapNotNull {
                try { URL(it) } catch (_: Throwable) { null }
            }
            .let {
                if (it.isEmpty()) throw WebError("Url hat falsches format", MalformedURLException())
                else it
            }
            .asSequence()
            .mapNotNull { openConnectionFromUrl(it) }
            .filter { runPing(PlConnection(it)) }
            .map { it.url }
            .firstOrNull()

    /**
     * Opens a new HttpURLConnection for every call, since each one carries a single request and
     * response. If the cached URL no longer opens, this throws IllegalArgumentException rather
     * than WebError.
     */
    private fun makeConnection(): PlConnection {
        if (selectedURL == null)
            selectedURL = findConnection(plUrlList.toList()) ?: throw WebError("No server reachable")
        return PlConnection(
            selectedURL?.let(::openConnectionFromUrl)
                ?: throw IllegalArgumentException(WebError("lost server connection").toString())
        )
    }

    /**
     * True only when requestPlain returns a reply with the PONG code; any exception, including a
     * different reply code, gives false.
     */
    private fun runPing(plCon: PlConnection): Boolean {
        return try {
            plCon.requestPlain(PlConnectionCodes.PONG) {
                sendInt(PlConnectionCodes.PING)
            }
            true
        } catch (_: Throwable) {
            false
        }
    }
    /**
     * Only WebError, raised when no server is reachable, gives false; an IllegalArgumentException
     * from a lost connection propagates.
     */
    fun runPing(): Boolean = try { runPing(makeConnection()) } catch (_: WebError) { false } // kein Server erreichbar

    @Throws(WebError::class)
    fun runRequestRSA() {
        val plCon = makeConnection()

        val plReply = plCon.requestPlain(REQUEST_RSA.code) {
            sendInt(PlConnectionCodes.REQUEST_RSA)
            sendInt(MY_PL_VERSION) // pl version
            sendInt(MY_CRYPT_VERSION) // crypt version
        }
        // Keeps the earlier cookie when the server sets none.
        loadBalanceCookie = plCon.loadBalanceCookie ?: loadBalanceCookie

        val reply = parseAs(plReply, REQUEST_RSA)

        // getValue throws NoSuchElementException when the parsed reply lacks the field.
        sessionkey = reply.getValue("sessionkey")
        rsae = String(reply.getValue("rsae"))
        rsaN = String(reply.getValue("rsaN"))
    }

    @Throws(WebError::class)
    fun runExchangePreKey() {
        // A 32-character random secret travels RSA-encrypted; both sides must derive the transport
        // key with the same PBKDF2 salt, iteration count and length, so changing any of them
        // breaks every later request.
        val preSecret = generateRandomKey(32)
        val rsa = Rsa(rsae, rsaN)
        val preSecretEncrypted: String = rsa.encrypt(preSecret)   // client  -> RSA(transportkey)

        val pwcrypt = PBKDF2(preSecret, "salzig12345", 7755, Aes.AESKEYLEN + Aes.HMACKEYLEN)
        transportKey = pwcrypt.createKey()
        aesTransport = Aes(MY_CRYPT_VERSION)
        aesTransport.setKey(transportKey)

        val plCon = makeConnection()
        val plReply = plCon.requestEncrypted(EXCHANGE_PREKEY.code, aesTransport) {
            sendInt(PlConnectionCodes.EXCHPREKEY)
            sendBytes(sessionkey)  // client  -> session ID
            sendBytes(preSecretEncrypted.toByteArray())  // client  -> RSA(transportkey)
            sendByte(0)
        }
        // error() throws IllegalStateException when the reply has no session key.
        sessionkey = parseAs(plReply, EXCHANGE_PREKEY)["sessionkey"] ?: error("parsig failed")
    }

    @Throws(WebError::class)
    fun checkServerCertificate(): Boolean {
        // 32 random characters followed by the first 32 characters of the session's rsaN;
        // substring throws if rsaN is shorter. Only an echo of this exact string makes the method
        // return true.
        val challenge = generateRandomKey(32) + rsaN.substring(0, 32)
        val rsa = Rsa(serverKeyRSAe, serverKeyRSAN)
        val challengeEncrypted = rsa.encrypt(challenge) //encrypt rsa

        // Inner command: little-endian code followed by the RSA ciphertext as bytes, then wrapped
        // with the transport key.
        val sendbuf = int2byte(PlConnectionCodes.CHECKSERVERCERT) + challengeEncrypted.toByteArray()

        val plCon = makeConnection()
        val plReply = plCon.requestEncrypted(CHECKSERVERCERT.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(sendbuf))
        }
        // An ERROR2 reply returns false before parsing, which leaves sessionkey unchanged.
        if (plReply.msgCode == PlConnectionCodes.ERROR2)
            return false
        val reply = parseAs(plReply, CHECKSERVERCERT)
        sessionkey = reply.getValue("sessionkey")
        return String(reply.getValue("returnChallenge")) == challenge
    }


    @Throws(WebError::class)
    fun login(user: String, password: String): Boolean {

        val userbyte = try {
            // Falls back to the platform default charset when UTF8 is unavailable.
            user.toByteArray(Charset.forName("UTF8"))
        } catch (e: UnsupportedCharsetException) {
            user.toByteArray()
        }

        val loginBuf = int2byte(PlConnectionCodes.LOGINREQ) + userbyte

        var plCon = makeConnection()
        val plReply = plCon.requestEncrypted(LOGIN.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(loginBuf))
        }

        // Parsing comes before the error check because an ERROR1 reply carries its error code in
        // the loginChallenge field, read as an int from offset 0.
        var reply = parseAs(plReply, LOGIN)
        sessionkey = reply.getValue("sessionkey")
        var loginChallenge = reply.getValue("loginChallenge")
        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("Error from Server. Code = '${Ckutil.byteArray2int(loginChallenge, 0)}'")
        }

        // Salt, iteration count and length must match changepw, or a changed password derives a
        // different key and login fails.
        val pwcrypt = PBKDF2(password, "EinGanzAnderesSalz53", 9543, Aes.AESKEYLEN + Aes.HMACKEYLEN)
        val userkey = pwcrypt.createKey()
        val aesLogin = Aes(MY_CRYPT_VERSION)
        aesLogin.setKey(userkey)
        // A wrong password makes decrypt throw WebError, and the method returns false without
        // sending the solve step, although sessionkey has already been replaced.
        val hash: ByteArray = try {
            Sha256(aesLogin.decrypt(loginChallenge)).genHash()
        } catch (we: WebError) {
            //nicht weiter machen mit schlechtem key
            return false
        }

        // The login proof is the SHA-256 of the decrypted challenge, prefixed with the LOGINSOLVE
        // code.
        val solveBuf = int2byte(PlConnectionCodes.LOGINSOLVE) + hash
        plCon = makeConnection()
        val plReply1 = plCon.requestEncrypted(LOGINSOLVE.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(solveBuf))
        }

        reply = parseAs(plReply1, LOGINSOLVE)
        if(plReply1.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("""
                Error from Server.
                Code = '${Ckutil.byteArray2int(reply["msgCode"] ?: error("parsing failed"))}'
                """.trimIndent()
            )
        }
        sessionkey = reply.getValue("sessionkey")
        // True only when the first byte of ok equals 1; a missing field gives false.
        loginOK = reply["ok"]?.first() == 1.toByte()
        lastLogin = String(reply.getValue("lastlogin"))
        lastFail = String(reply.getValue("lastfail"))
        failCnt = Ckutil.byteArray2int(reply.getValue("failcount"))
        subUser = Ckutil.byteArray2int(reply.getValue("subuser"))
        val ckey = reply.getValue("ckey")

        // The data key is decrypted only on success; after a failed login, aesData and dataKey
        // keep whatever value they had before, or stay uninitialised.
        if (loginOK) {
            aesData = Aes(MY_CRYPT_VERSION)
            dataKey = aesLogin.decrypt(ckey)
            aesData.setKey(dataKey)
        }
        return loginOK
    }


    @Throws(WebError::class)
    fun logoff() {
        // Cleared before the request, so even a failing logoff leaves the client logged out.
        loginOK = false
        val sendbuf =  int2byte(PlConnectionCodes.LOGOFF)
        val plCon = makeConnection()
        val plReply = plCon.requestPlain(PlConnectionCodes.LOGOFFREPL) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(sendbuf))
        }
        // The session and the server choice are reset before the error check, so afterwards
        // runRequestRSA must run again, against a freshly chosen server.
        sessionkey =  "NOSESSION".toByteArray()
        selectedURL = null

        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("Error from Server")
        }
    }


    @Throws(WebError::class)
    fun changepw(newpw: String) {
        // Builds a new login challenge: 8000 bytes of PBKDF2 output from 100 random characters
        // with an empty salt. The SHA-256 of the plaintext is sent along with the challenge
        // encrypted under the new password key, which is the same decrypt-then-hash shape that
        // login solves.
        val noise = PBKDF2(generateRandomKey(100), "", 1235, 8000)
        var challenge = noise.createKey()
        val sha = Sha256(challenge)
        val hash = sha.genHash()
        val pwcrypt = PBKDF2(newpw, "EinGanzAnderesSalz53", 9543, Aes.AESKEYLEN + Aes.HMACKEYLEN)
        val userkey = pwcrypt.createKey()
        val aesLogin = Aes(MY_CRYPT_VERSION)
        aesLogin.setKey(userkey)
        challenge = aesLogin.encrypt(challenge)
        // The existing data key is re-encrypted under the new password key instead of being
        // replaced, so records stored earlier stay decryptable.
        val newkey = aesLogin.encrypt(dataKey)  // für jetzt einfach die alte beibehalten
        // Command code, then three length-prefixed fields, each length a little-endian 4-byte int.
        val sendBuf = int2byte(PlConnectionCodes.CHANGEPW) +
                int2byte(challenge.size) + challenge +
                int2byte(hash.size) + hash +
                int2byte(newkey.size) + newkey
        val plCon =  makeConnection()
        val plReply = plCon.requestEncrypted(CHANGEPW.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(sendBuf))
        }
        var reply = parseAs(plReply, CHANGEPW)
        sessionkey = reply.getValue("sessionkey")
        val msgCode = reply.getValue("msgCode")
        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("Error from Server. Code = '${Ckutil.byteArray2int(msgCode)}'")
        }
    }

    @Throws(WebError::class)
    fun storeData(index: Int, data: ByteArray, seq: Int): Int {

        // der parameterstructure hat daten nicht verschlüsselt
        val dataencrypted = if (index == STOREID_PARMNOCRYPT) data else aesData.encrypt(data)

        // Code, index and sequence as 4-byte ints, followed by the data with no length prefix, so
        // the data runs to the end of the buffer.
        val sendBuf = int2byte(PlConnectionCodes.SAVEDATA) + int2byte(index) + int2byte(seq) + dataencrypted
        var plCon = makeConnection()
        val plReply = plCon.requestEncrypted(STOREDATA.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(sendBuf))
        }
        val reply = parseAs(plReply, STOREDATA)

        sessionkey = reply.getValue("sessionkey")
        val i = reply.getValue("index")
        val msgCode = reply.getValue("msgCode")
        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("Error from Server. Code = '${Ckutil.byteArray2int(msgCode)}'")
        }
        // Assembles the returned index from four bytes, lowest first; for example, bytes 5, 1, 0,
        // 0 give 5 + 256 = 261.
        return (i[0].toInt() and 0xFF) +
                i[1].toInt() * 256 +
                i[2].toInt() * 256 * 256 +
                i[3].toInt() * 256 * 256 * 256
    }

    @Throws(WebError::class)
    fun getData(index:Int): ByteArray {

        val indexBuf = int2byte(PlConnectionCodes.GETDATA) + int2byte(index)
        val plCon = makeConnection()
        val plReply = plCon.requestEncrypted(GETDATA.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(indexBuf))
        }
        val reply = parseAs(plReply, GETDATA)

        sessionkey = reply.getValue("sessionkey")
        // lastSeq is updated before the error check, so it is also set when the server reports an
        // error.
        lastSeq = Ckutil.byteArray2int(reply.getValue("lastSeq"))
        val data = reply.getValue("data")
        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            // On ERROR1 the data field holds the server's error code instead of the record.
            throw WebError("Error from Server. Code = '${Ckutil.byteArray2int(data)}'")
        }

        return if (index == STOREID_PARMNOCRYPT) data else aesData.decrypt(data)
    }

    @Throws(WebError::class)
    fun deleteData(index: Int) {
        // Same frame as getData, carrying the DELETEDATA code and the index.
        val indexBuf = int2byte(PlConnectionCodes.DELETEDATA) + int2byte(index)
        val plCon = makeConnection()
        val plReply  = plCon.requestEncrypted(DELETEDATA.code, aesTransport) {
            sendInt(MY_CRYPT_VERSION)
            sendBytes(sessionkey)
            sendBytes(aesTransport.encrypt(indexBuf))
        }
        val reply = parseAs(plReply, DELETEDATA)
        sessionkey = reply.getValue("sessionkey")
        val msgCode = reply.getValue("msgCode")
        if(plReply.msgCode == PlConnectionCodes.ERROR1) {
            throw WebError("Error from Server. Code = '${Ckutil.byteArray2int(msgCode)}'")
        }
    }


    /**
     * Draws len symbols from 62 (26 lowercase, 26 uppercase, 10 digits) with SecureRandom; the
     * digits are Ints, but string concatenation renders them as 0 through 9, so len 32 gives a
     * 32-character alphanumeric string.
     */
    private fun generateRandomKey(len: Int): String {
        val chars = ('a'..'z') + ('A'..'Z') + (0..9)
        val random = SecureRandom()
        var acc = ""
        for (i in 0 until len)
            acc += chars[random.nextInt(chars.size)]
        return acc
    }
}
