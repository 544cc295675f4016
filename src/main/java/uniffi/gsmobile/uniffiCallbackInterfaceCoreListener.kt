/*
 * Lets Rust call into Kotlin CoreListener objects. A vtable holding the two callback objects is
 * built once and passed to the native library by register. Rust then invokes onStateChanged with a
 * handle that is looked up in FfiConverterTypeCoreListener.handleMap, and invokes uniffiFree to
 * drop that handle from the map. A Kotlin exception is reported back as status code 2 with its
 * text.
 */
package uniffi.gsmobile

import com.sun.jna.Pointer

public object uniffiCallbackInterfaceCoreListener {
    internal var vtable = UniffiVTableCallbackInterfaceCoreListener.UniffiByValue(
        onStateChanged,
        uniffiFree,
    )

    /**
     * Rust can reach these callbacks only after this call has passed the vtable.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_gsmobile_fn_init_callback_vtable_corelistener(vtable)
    }

    internal object onStateChanged: UniffiCallbackInterfaceCoreListenerMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeCoreListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`onStateChanged`()
            }
            // onStateChanged returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // Report the failure to Rust as an unexpected error
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
        
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // After removal, a later onStateChanged call with the same handle no longer finds the
            // object.
            FfiConverterTypeCoreListener.handleMap.remove(handle)
        }
    }
}
