/*
 * Declares a WebError subtype that only passes its message to WebError.
 */
package lorretia.error

class DecryptionFailedException(s: String) : WebError(s)
