/*
 * Declares a WebError subtype that only passes its message to WebError.
 */
package lorretia.error

class EncryptionFailedException(s: String) : WebError(s)
