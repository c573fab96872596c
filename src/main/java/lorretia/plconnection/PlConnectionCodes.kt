/*
 * Holds the int codes that open each PlConnection frame, grouped as plain and encrypted requests,
 * plain and encrypted replies, and three error codes. The reply readers accept ERROR1 and ERROR2
 * in place of any expected reply code. ERROR3 makes getDirectReply throw, so it never reaches a
 * caller.
 */
package lorretia.plconnection

object PlConnectionCodes {
	
	const val ENCRYPTED_CMD = 2
	
	// ----------------- plain send -----------------
	const val PING = 1665508188
	const val REQUEST_RSA = 1076509947
	const val EXCHPREKEY = 947638067
	const val CHECKSERVERCERT = 1935850514
	// ----------------- encrypted send -----------------
	const val LOGINREQ = 306164930
	const val LOGINSOLVE = 1470875594
	const val CHANGEPW = -2106146015
	const val LOGOFF = 2143809186
	const val SAVEDATA = 431727986
	const val GETDATA = -2112106655
	const val DELETEDATA = 616364065
	
	// ---------------------------------------
	const val SESSIONKEYLEN = 12
	
	// ---------------- plain reply --------------------
	const val PONG = 0x12345678
	const val RSAREPL = -2074508141
	const val PREKEYREPL = -2039074277
	const val CHECKCERTREPL = 347930401
	// ------ encrypted reply ---------
	const val LOGINCHALLENGE = 1667497899
	const val LOGINREPL = 455884163
	const val LOGOFFREPL = 1610355372
	const val CHANGEPWREPL = -1741688516
	
	const val SAVEDATAREPL = 1479263762
	const val GETDATAREPL = -1869012548
	const val DELETEDATAREPL = 1220243708
	
	const val ERROR1 = -15
	const val ERROR2 = -14
	const val ERROR3 = -13
}
