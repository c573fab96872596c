/*
 * Base exception for the package's errors; each constructor prints its message, and the cause in
 * the two-argument form, to standard output.
 */
package lorretia.error

open class WebError : Exception {
	
	constructor(s: String) : super(s) {
		println("Fehler1: '$s'")
	}
	
	constructor(s: String, e: Exception) : super(s, e) {
		println("Fehler2: '$s'  -- '$e'")
	}
	
	companion object {
		private const val serialVersionUID = 1L
	}
}
