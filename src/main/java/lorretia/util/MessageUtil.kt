package lorretia.util

import lorretia.plconnection.PlReply

/**
 * Later parts overwrite earlier ones with the same name; parts past the end of msg parse as empty
 * arrays, never throwing.
 */
fun parseResponseMessage(msg: ByteArray, struct: ResponseMsgStruct): Map<String, ByteArray> {
    val reply = mutableMapOf<String, ByteArray>()
    var accumulator = msg
    // Each part consumes its bytes; the remainder is handed to the next part
    struct.scheme.forEach { (name, type) ->
        val (part, rest) = type.parseNextFrom(accumulator)
        reply[name] = part
        accumulator = rest
    }
    return reply
}

fun parseAs(plReply: PlReply, struct: ResponseMsgStruct): Map<String, ByteArray> = parseResponseMessage(plReply.retMsg, struct)

// Splits at the first byte matching the predicate; that byte belongs to neither half
internal fun ByteArray.splitWhere(predicate: (Byte) -> Boolean): Pair<ByteArray, ByteArray> {
    val bs1 = this.takeWhile { !predicate(it) }.toByteArray()
    // Drops the delimiter itself; with no match both halves are derived so bs1 is everything and
    // bs2 is empty.
    val bs2 = this.dropWhile { !predicate(it) }.drop(1).toByteArray()
    return Pair(bs1, bs2)
}

/**
 * Short input is not an error: index 4 on a 2-byte array yields the 2 bytes and an empty rest.
 */
internal fun ByteArray.splitAt(index: Int): Pair<ByteArray, ByteArray> {
    return Pair(this.take(index).toByteArray(), this.drop(index).toByteArray())
}
