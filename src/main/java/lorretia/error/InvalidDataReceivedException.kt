/*
 * Declares a WebError subtype that only passes its message to WebError.
 */
package lorretia.error

class InvalidDataReceivedException(s: String) : WebError(s)
