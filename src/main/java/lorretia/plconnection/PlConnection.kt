/*
 * Wraps an HttpURLConnection to write one request body and read one framed reply. A caller's
 * lambda writes through SendCalls, the body is flushed and closed, and then the reply is read.
 * Each reply frame is a little-endian code int, a length int and the payload. For encrypted
 * replies, the payload is decrypted with Aes and the code is taken from the plaintext. Any code
 * other than the expected one, ERROR1 or ERROR2 raises WebError, and every I/O failure is wrapped
 * in WebError.
 */
package lorretia.plconnection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection

import lorretia.Aes
import lorretia.Ckutil
import lorretia.error.WebError

data class PlConnection(val connection: HttpURLConnection) {
	
	/**
	 * Lazy, so the response stream is opened only when the reply is first read, after the body has
	 * been written.
	 */
	val inputStream: InputStream by lazy { connection.inputStream }
	val outputStream: OutputStream = connection.outputStream
	/**
	 * Lazy, so the header is taken from the response; it is null when the reply has no Set-Cookie
	 * header.
	 */
	val loadBalanceCookie: String? by lazy { connection.getHeaderField("Set-Cookie") }
	
	fun requestEncrypted(expectedCode: Int, aesTransport: Aes, sends: SendCalls.() -> Unit): PlReply {
		sends(SendCalls())
		closeSend()
		return readReplyEncrypted(expectedCode, aesTransport)
	}
	
	fun requestPlain(expectedCode: Int, sends: SendCalls.() -> Unit): PlReply {
		sends(SendCalls())
		closeSend()
		return readReplyPlain(expectedCode)
	}
	
	/**
	 * Receiver for request lambdas, which limits them to the outer connection's three write
	 * methods.
	 */
	inner class SendCalls() {
		fun sendInt(n: Int) { this@PlConnection.sendInt(n)}
		fun sendByte(b: Byte) { this@PlConnection.sendByte(b)}
		fun sendBytes(bytes: ByteArray) { this@PlConnection.sendBytes(bytes)}
	}
	
	/**
	 * Closing ends the request body; this must happen after all writes and before any reply is
	 * read.
	 */
	fun closeSend() {
		try {
			outputStream.flush()
			outputStream.close()
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	/**
	 * Sends the least significant byte first, so 0x12345678 goes out as 78 56 34 12.
	 */
	fun sendInt(zahl: Int) {
		try {
			outputStream.write(
					byteArrayOf((zahl ushr 0 and 0x00FF).toByte(),
							(zahl ushr 8 and 0x00FF).toByte(),
							(zahl ushr 16 and 0x00FF).toByte(),
							(zahl ushr 24 and 0x00FF).toByte()
					)
			)
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	fun sendBytes(b: ByteArray) {
		try {
			outputStream.write(b)
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	fun sendByte(b: Byte) {
		try {
			outputStream.write(byteArrayOf(b))
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	/**
	 * Mirrors sendInt: the bytes 78 56 34 12 give 0x12345678, and because the shifted bytes don't
	 * overlap, adding them works like OR.
	 */
	private fun readInt(): Int {
		try {
			return inputStream.read() + (inputStream.read() shl 8) + (inputStream.read() shl 16) + (inputStream.read() shl 24)
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	/**
	 * The frame's outer code and length are discarded; the code is read from offset 0 of the
	 * decrypted payload.
	 */
	fun readReplyEncrypted(expectedCode: Int, aesTransport: Aes): PlReply {
		try {
			
			val (_, _, directRetMsg) = getDirectReply()
			val retMsg: ByteArray = aesTransport.decrypt(directRetMsg)
			val msgCode = Ckutil.byteArray2int(retMsg, 0)
			
			// ERROR1 and ERROR2 pass this check, so callers must inspect msgCode themselves.
			if (msgCode != expectedCode && msgCode != PlConnectionCodes.ERROR1 && msgCode != PlConnectionCodes.ERROR2)
				throw WebError("""
                    |Server replied wrong code: ${Ckutil.int2hex(msgCode)}
                    |expected: ${Ckutil.int2hex(expectedCode)}""".trimMargin())
			
			inputStream.close()
			
			// The length reported here is the decrypted size, not the frame length.
			return PlReply(msgCode, retMsg.size, retMsg)
			
		} catch (e: IOException) {
			throw WebError("IOerror", e)
		}
	}
	
	fun readReplyPlain(expectedCode: Int): PlReply {
		val reply: PlReply = getDirectReply()
		
		if (reply.msgCode != expectedCode && reply.msgCode != PlConnectionCodes.ERROR1 && reply.msgCode != PlConnectionCodes.ERROR2)
			throw WebError("""
                    |Server replied wrong code: ${Ckutil.int2hex(reply.msgCode)}
                    |expected: ${Ckutil.int2hex(expectedCode)}""".trimMargin())
		
		
		return reply
	}
	
	/**
	 * Reads in a loop because a single read may return fewer bytes than requested.
	 */
	private fun getDirectReply(): PlReply {
		try {
			val msgCode: Int = readInt()
			
			val msgLen: Int = readInt()
			
			var retlen: Int
			var read: Int
			val buf = ByteArray(10240)
			var retMsg: ByteArray
			val byteArrOutputStream = ByteArrayOutputStream()
			read = 0
			while (read < msgLen) {
				
				retlen = inputStream.read(buf)
				// A negative count means the stream ended before msgLen bytes arrived.
				if (retlen < 0) {
					throw WebError("Received data has wrong length: read=" + read + " retlen=" + retlen + " should be=" + msgLen)
				} else {
					read += retlen
					byteArrOutputStream.write(buf, 0, retlen)
				}
			}
			
			retMsg = byteArrOutputStream.toByteArray()
			
			// ERROR3 is never returned; its payload's first int goes into the exception message.
			if (msgCode == PlConnectionCodes.ERROR3) {
				throw WebError("Error from Server. Code = '" + Ckutil.byteArray2int(retMsg, 0) + '\'')
			}
			
			return PlReply(msgCode, msgLen, retMsg)
			
			
		} catch (e: IOException) {
			throw WebError("IOError", e)
		}
	}
	
}
