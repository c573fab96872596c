/*
 * Each constant cuts one field off the front of a byte array, returning it with the remaining
 * bytes.
 */
package lorretia.util

import lorretia.plconnection.PlConnectionCodes

enum class MsgPartType {

    ONEBYTE {
        override fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray> = arr.splitAt(1)
    },
    FOURBYTE {
        override fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray> = arr.splitAt(4)
    },
    SESSIONKEY {
        override fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray> = arr.splitAt(PlConnectionCodes.SESSIONKEYLEN)
    },
    NULLTERMINATED {
        // The zero byte is consumed; without one, the whole array becomes the field.
        override fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray> = arr.splitWhere { it == 0.toByte() }
    },
    BYTESTREAM {
        // Leaves nothing for any later part.
        override fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray> = Pair(arr, ByteArray(0))
    };

    abstract fun parseNextFrom(arr: ByteArray): Pair<ByteArray, ByteArray>


}
