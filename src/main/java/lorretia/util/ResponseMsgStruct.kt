/*
 * Lists, for each reply code, the ordered fields of a reply payload as name and part-type pairs.
 * parseResponseMessage reads the pairs in list order, each part consuming its bytes and passing
 * the rest on, so order and widths must match the payload layout. Field names become map keys.
 */
package lorretia.util

import lorretia.plconnection.PlConnectionCodes

enum class ResponseMsgStruct(val code: Int, val scheme: List<Pair<String, MsgPartType>>) {

    /**
     * Starts with the session key, with no leading four-byte msgCode, unlike the other schemes.
     */
    REQUEST_RSA(PlConnectionCodes.RSAREPL,
            listOf("sessionkey" to MsgPartType.SESSIONKEY, "rsae" to MsgPartType.NULLTERMINATED, "rsaN" to MsgPartType.NULLTERMINATED)),
    EXCHANGE_PREKEY(PlConnectionCodes.PREKEYREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY)),
    CHECKSERVERCERT(PlConnectionCodes.CHECKCERTREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "returnChallenge" to MsgPartType.NULLTERMINATED)),
    LOGIN(PlConnectionCodes.LOGINCHALLENGE,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "loginChallenge" to MsgPartType.BYTESTREAM)),
    /**
     * A missing zero terminator in lastlogin or lastfail swallows the rest, leaving later fields
     * empty.
     */
    LOGINSOLVE(PlConnectionCodes.LOGINREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY,
                    "ok" to MsgPartType.ONEBYTE, "lastlogin" to MsgPartType.NULLTERMINATED, "lastfail" to MsgPartType.NULLTERMINATED,
                    "failcount" to MsgPartType.FOURBYTE, "subuser" to MsgPartType.FOURBYTE, "ckey" to MsgPartType.BYTESTREAM)),
    CHANGEPW(PlConnectionCodes.CHANGEPWREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY)),
    STOREDATA(PlConnectionCodes.SAVEDATAREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "index" to MsgPartType.FOURBYTE)),
    /**
     * data takes whatever follows lastSeq.
     */
    GETDATA(PlConnectionCodes.GETDATAREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY, "lastSeq" to MsgPartType.FOURBYTE, "data" to MsgPartType.BYTESTREAM)),
    DELETEDATA(PlConnectionCodes.DELETEDATAREPL,
            listOf("msgCode" to MsgPartType.FOURBYTE, "sessionkey" to MsgPartType.SESSIONKEY))

}
