/*
 * Converts a native error buffer into a value of type E.
 */
package uniffi.gsmobile

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
