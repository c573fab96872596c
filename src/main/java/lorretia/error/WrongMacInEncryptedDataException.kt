/*
 * Declares a WebError subtype that only passes its message to WebError.
 */
package lorretia.error

class WrongMacInEncryptedDataException(s: String) : WebError(s)
