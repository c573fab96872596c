/*
 * Helpers that turn thrown exceptions into null, false or omission.
 */
package lorretia.util

/**
 * Drops elements whose transform throws or yields null; order is kept.
 */
private inline fun <T, O> Iterable<T>.mapNoError(trans: (T) -> O) = map { tryOrNull { trans(it) } }
        .filterNot { it == null }.map { it!! }

private inline fun <T> tryOrNull(attempt: () -> T): T? {
    return try {
        attempt()
    } catch (e: Throwable) {
        null
    }

}

inline fun checkNoError(test: () -> Unit): Boolean {
    return try {
        test()
        true
    } catch (e: Throwable) {
        false
    }
}
