/*
 * Stand-in fuer die Server (http://secureN.service.example/sec/pl), die hier nicht zu haben sind.
 * Nur zum Testen auf diesem Rechner: der Client erreicht ihn ueber seine Proxy-Einstellung
 * (localhost:<port>). Konten und Datensaetze haelt er nur im Speicher, solange er laeuft.
 * Sein Zertifikats-Schluessel ist neu bei jedem Start; der Client braucht den Modulus als
 * -Dlorretia.serverKeyRSAN=... (main schreibt ihn nach target/stub-serverKeyRSAN.txt).
 *
 * Start: PlStubServer <port> <name:kennwort> ...
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import lorretia.Aes
import lorretia.Ckutil
import lorretia.PBKDF2
import lorretia.Rsa
import lorretia.Sha256
import lorretia.plconnection.PlConnectionCodes.CHANGEPW
import lorretia.plconnection.PlConnectionCodes.CHANGEPWREPL
import lorretia.plconnection.PlConnectionCodes.CHECKCERTREPL
import lorretia.plconnection.PlConnectionCodes.CHECKSERVERCERT
import lorretia.plconnection.PlConnectionCodes.DELETEDATA
import lorretia.plconnection.PlConnectionCodes.DELETEDATAREPL
import lorretia.plconnection.PlConnectionCodes.ENCRYPTED_CMD
import lorretia.plconnection.PlConnectionCodes.ERROR1
import lorretia.plconnection.PlConnectionCodes.ERROR3
import lorretia.plconnection.PlConnectionCodes.EXCHPREKEY
import lorretia.plconnection.PlConnectionCodes.GETDATA
import lorretia.plconnection.PlConnectionCodes.GETDATAREPL
import lorretia.plconnection.PlConnectionCodes.LOGINCHALLENGE
import lorretia.plconnection.PlConnectionCodes.LOGINREPL
import lorretia.plconnection.PlConnectionCodes.LOGINREQ
import lorretia.plconnection.PlConnectionCodes.LOGINSOLVE
import lorretia.plconnection.PlConnectionCodes.LOGOFF
import lorretia.plconnection.PlConnectionCodes.LOGOFFREPL
import lorretia.plconnection.PlConnectionCodes.PING
import lorretia.plconnection.PlConnectionCodes.PONG
import lorretia.plconnection.PlConnectionCodes.PREKEYREPL
import lorretia.plconnection.PlConnectionCodes.REQUEST_RSA
import lorretia.plconnection.PlConnectionCodes.RSAREPL
import lorretia.plconnection.PlConnectionCodes.SAVEDATA
import lorretia.plconnection.PlConnectionCodes.SAVEDATAREPL
import lorretia.plconnection.PlConnectionCodes.SESSIONKEYLEN

class PlStubServer(port: Int, accounts: List<String>) {

    /** Fehler, die als ERROR3 mit Fehlercode an den Client gehen */
    class StubError(val code: Int) : Exception("Fehlercode $code")

    class Record(val seq: Int, val data: ByteArray)

    /**
     * [loginChallenge] und [cryptedKey] (der Datenschluessel) sind mit dem Nutzerschluessel verschluesselt,
     * [loginHash] ist der Sha256 der Challenge im Klartext; das Kennwort selbst sieht der Server nie
     */
    class Account(var loginChallenge: ByteArray, var loginHash: ByteArray, var cryptedKey: ByteArray, val subUser: Int) {
        val records = mutableMapOf<Int, Record>()
        var nextId = 103
        var lastLogin = ""
        var lastFail = ""
        var failCnt = 0
        var pending = false             // Challenge ausgegeben und noch nicht beantwortet
    }

    class Session(val rsa: Rsa) {
        var aes: Aes? = null
        var candidate: Account? = null  // nach LOGINREQ
        var account: Account? = null    // nach erfolgreichem LOGINSOLVE
        var loginTime = 0L
    }

    private val random = SecureRandom()
    private val users = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val certRsa: Rsa
    val certN: String
    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = http.address.port

    init {
        val (e, d, n) = rsaKey(512)
        certRsa = Rsa(e.toString(), d.toString(), n.toString())
        certN = n.toString()
        accounts.forEachIndexed { i, acc -> addAccount(acc.substringBefore(':'), acc.substringAfter(':'), i + 1) }
        http.createContext("/") { handle(it) }
    }

    fun start(): PlStubServer = apply { http.start() }

    fun stop() = http.stop(0)

    /** legt ein Konto an wie ein erster Client: Challenge, Datenschluessel und leerer Index */
    private fun addAccount(name: String, password: String, subUser: Int) {
        val aesUser = aes(PBKDF2(password, "EinGanzAnderesSalz53", 9543, KEYLEN).createKey())
        val challenge = randomBytes(64)
        val dataKey = randomBytes(KEYLEN)
        val acc = Account(aesUser.encrypt(challenge), Sha256(challenge).genHash(), aesUser.encrypt(dataKey), subUser)
        acc.records[100] = Record(1, aes(dataKey).encrypt("INITIAL".toByteArray()))
        users[name] = acc
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            answer(ex.requestBody.readBytes())
        } catch (e: StubError) {
            frame(ERROR3, int4(e.code))
        } catch (e: Exception) {
            e.printStackTrace()
            frame(ERROR3, int4(ERR_REQUEST))
        }
        ex.sendResponseHeaders(200, reply.size.toLong())
        ex.responseBody.use { it.write(reply) }
    }

    private fun answer(req: ByteArray): ByteArray = when (Ckutil.byteArray2int(req, 0)) {
        PING -> frame(PONG, ByteArray(0))
        REQUEST_RSA -> {
            val (e, d, n) = rsaKey(256)
            val key = newKey(Session(Rsa(e.toString(), d.toString(), n.toString())))
            frame(RSAREPL, key + e.toString().toByteArray() + 0 + n.toString().toByteArray() + 0)
        }
        EXCHPREKEY -> {
            val s = session(req)
            val preSecret = s.rsa.decrypt(String(req.copyOfRange(16, req.size).takeWhile { it != 0.toByte() }.toByteArray()))
            s.aes = aes(PBKDF2(preSecret, "salzig12345", 7755, KEYLEN).createKey())
            encrypted(req, s, PREKEYREPL, ByteArray(0))
        }
        ENCRYPTED_CMD -> {
            val s = session(req)
            val msg = (s.aes ?: throw StubError(ERR_SESSION)).decrypt(req.copyOfRange(16, req.size))
            command(req, s, Ckutil.byteArray2int(msg, 0), msg.copyOfRange(4, msg.size))
        }
        else -> throw StubError(ERR_REQUEST)
    }

    private fun command(req: ByteArray, s: Session, cmd: Int, msg: ByteArray): ByteArray = when (cmd) {
        CHECKSERVERCERT -> encrypted(req, s, CHECKCERTREPL, certRsa.decrypt(String(msg)).toByteArray(Charsets.ISO_8859_1) + 0)
        LOGINREQ -> {
            val acc = users[String(msg, Charsets.UTF_8)]
            if (acc == null) {
                encrypted(req, s, ERROR1, int4(ERR_UNKNOWNUSER))
            } else {
                if (acc.pending) fail(acc)
                acc.pending = true
                s.candidate = acc
                encrypted(req, s, LOGINCHALLENGE, acc.loginChallenge)
            }
        }
        LOGINSOLVE -> {
            val acc = s.candidate ?: throw StubError(ERR_SESSION)
            acc.pending = false
            if (msg.contentEquals(acc.loginHash)) {
                val fields = byteArrayOf(1) + acc.lastLogin.toByteArray() + 0 + acc.lastFail.toByteArray() + 0 +
                        int4(acc.failCnt) + int4(acc.subUser) + acc.cryptedKey
                acc.lastLogin = now()
                acc.failCnt = 0
                s.account = acc
                s.loginTime = System.currentTimeMillis()
                encrypted(req, s, LOGINREPL, fields)
            } else {
                fail(acc)
                encrypted(req, s, LOGINREPL, byteArrayOf(0, 0, 0) + int4(0) + int4(0))
            }
        }
        CHANGEPW -> {
            val acc = loggedIn(s)
            val challenge = lengthPart(msg, 0)
            val hash = lengthPart(msg, 4 + challenge.size)
            acc.cryptedKey = lengthPart(msg, 8 + challenge.size + hash.size)
            acc.loginChallenge = challenge
            acc.loginHash = hash
            encrypted(req, s, CHANGEPWREPL, ByteArray(0))
        }
        SAVEDATA -> {
            val acc = loggedIn(s)
            val index = Ckutil.byteArray2int(msg, 0)
            val seq = Ckutil.byteArray2int(msg, 4)
            val data = msg.copyOfRange(8, msg.size)
            val id = if (index == 0) acc.nextId++ else index
            val old = acc.records[id]
            // seq 0 speichert immer, sonst muss seq die des Datensatzes sein
            if (index != 0 && seq != 0 && seq != old?.seq) throw StubError(ERR_DBSTOREEXPIRED)
            acc.records[id] = Record((old?.seq ?: 0) + 1, data)
            encrypted(req, s, SAVEDATAREPL, int4(id))
        }
        GETDATA -> {
            val r = loggedIn(s).records[Ckutil.byteArray2int(msg, 0)] ?: throw StubError(ERR_NODATA)
            encrypted(req, s, GETDATAREPL, int4(r.seq) + r.data)
        }
        DELETEDATA -> {
            loggedIn(s).records.remove(Ckutil.byteArray2int(msg, 0)) ?: throw StubError(ERR_NODATA)
            encrypted(req, s, DELETEDATAREPL, ByteArray(0))
        }
        LOGOFF -> {
            sessions.remove(sessionKey(req))
            frame(LOGOFFREPL, ByteArray(0))
        }
        else -> throw StubError(ERR_REQUEST)
    }

    private fun fail(acc: Account) {
        acc.lastFail = now()
        acc.failCnt++
    }

    /** angemeldetes Konto der Sitzung; abgelaufen nach SESSIONEXPIRES Sekunden (Datensatz 102) */
    private fun loggedIn(s: Session): Account {
        val acc = s.account ?: throw StubError(ERR_SESSION)
        val expires = acc.records[102]?.let { String(it.data, Charsets.UTF_8) }?.lines()
            ?.firstOrNull { it.startsWith("SESSIONEXPIRES\u22b3") }
            ?.substringAfter('\u22b3')?.trim()?.toIntOrNull() ?: (12 * 3600)
        if (System.currentTimeMillis() - s.loginTime > expires * 1000L) {
            sessions.values.remove(s)
            throw StubError(ERR_SESSION)
        }
        return acc
    }

    private fun sessionKey(req: ByteArray) = String(req.copyOfRange(4, 4 + SESSIONKEYLEN), Charsets.ISO_8859_1)

    private fun session(req: ByteArray) = sessions[sessionKey(req)] ?: throw StubError(ERR_SESSION)

    /** neuer Sitzungsschluessel fuer die naechste Anfrage */
    private fun newKey(s: Session): ByteArray {
        val key = Ckutil.generateRandomKey(SESSIONKEYLEN)
        sessions[key] = s
        return key.toByteArray(Charsets.ISO_8859_1)
    }

    /** verschluesselte Antwort: Code, naechster Sitzungsschluessel, Felder; der alte Schluessel verfaellt */
    private fun encrypted(req: ByteArray, s: Session, code: Int, fields: ByteArray): ByteArray {
        sessions.remove(sessionKey(req))
        return frame(code, s.aes!!.encrypt(int4(code) + newKey(s) + fields))
    }

    private fun frame(code: Int, body: ByteArray) = int4(code) + int4(body.size) + body

    private fun lengthPart(msg: ByteArray, at: Int) =
        msg.copyOfRange(at + 4, at + 4 + Ckutil.byteArray2int(msg, at))

    private fun rsaKey(bits: Int): Triple<BigInteger, BigInteger, BigInteger> {
        val e = BigInteger.valueOf(65537)
        while (true) {
            val p = BigInteger.probablePrime(bits, random)
            val q = BigInteger.probablePrime(bits, random)
            val phi = (p - BigInteger.ONE) * (q - BigInteger.ONE)
            if (p != q && phi.gcd(e) == BigInteger.ONE) return Triple(e, e.modInverse(phi), p * q)
        }
    }

    private fun aes(key: ByteArray) = Aes(2).apply { setKey(key) }

    private fun randomBytes(len: Int) = ByteArray(len).also { random.nextBytes(it) }

    private fun now() = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date())

    companion object {
        private const val KEYLEN = Aes.AESKEYLEN + Aes.HMACKEYLEN
        const val ERR_UNKNOWNUSER = 3
        const val ERR_SESSION = 7           // Sitzung nicht (mehr) gueltig
        const val ERR_NODATA = 9
        const val ERR_REQUEST = 11
        const val ERR_DBSTOREEXPIRED = 17   // in einer anderen Sitzung geaendert

        private fun int4(i: Int) = byteArrayOf(i.toByte(), (i shr 8).toByte(), (i shr 16).toByte(), (i shr 24).toByte())

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PlStubServer(args[0].toInt(), args.drop(1)).start()
            File("target").mkdirs()
            File("target/stub-serverKeyRSAN.txt").writeText(server.certN)
            println("Stand-in Server auf localhost:${server.port}, Konten: ${args.drop(1).map { it.substringBefore(':') }}")
            println("-Dlorretia.serverKeyRSAN=${server.certN}")
        }
    }
}
