/*
 * Holds a reply's message code, stated length and raw payload bytes.
 */
package lorretia.plconnection

data class PlReply(val msgCode: Int, val msgLen: Int, val retMsg: ByteArray)
