package lorretia.util

enum class ResponseMsgStruct(val code: Int, val scheme: List<Pair<String, MsgPartType>>) {

    /**
     * Unlike the other replies, this one has no leading four-byte msgCode field.
     */
    REQUEST_RSA(-2074508141,
            listOf("sessionkey" to MsgPartType.SESSIONKEY, "rsae" to MsgPartType.NULLTERMINATED, "rsaN" to MsgPartType.NULLTERMINATED)),
    EXCHANGE_PREKEY(-2039074277,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY)),
    CHECKSERVERCERT(347930401,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "returnChallenge" to MsgPartType.NULLTERMINATED)),
    LOGIN(1667497899,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "loginChallenge" to MsgPartType.BYTESTREAM)),
    /**
     * After the 12-byte session key comes one status byte, then two zero-terminated strings, then
     * two four-byte fields, and the rest goes to ckey.
     */
    LOGINSOLVE(455884163,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY,
                    "ok" to MsgPartType.ONEBYTE, "lastlogin" to MsgPartType.NULLTERMINATED, "lastfail" to MsgPartType.NULLTERMINATED,
                    "failcount" to MsgPartType.FOURBYTE, "subuser" to MsgPartType.FOURBYTE, "ckey" to MsgPartType.BYTESTREAM)),
    CHANGEPW(-1741688516,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY)),
    STOREDATA(1479263762,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "index" to MsgPartType.FOURBYTE)),
    GETDATA(-1869012548,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "lastSeq" to MsgPartType.FOURBYTE, "data" to MsgPartType.BYTESTREAM)),
    DELETEDATA(1220243708,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY))

}
