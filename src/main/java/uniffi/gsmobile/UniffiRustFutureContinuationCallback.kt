/*
 * A JNA callback that native code invokes with the caller's data and a Byte poll result.
 */
package uniffi.gsmobile

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,
    ): Unit
}
