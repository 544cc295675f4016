/*
 * Describes the native struct of function pointers through which Rust calls a Kotlin CoreListener;
 * @FieldOrder fixes the layout, so onStateChanged must stay first and uniffiFree second to match
 * the native side.
 */
package uniffi.gsmobile

import com.sun.jna.Structure

// Native vtable for CoreListener callbacks; UniffiByValue passes it to JNA by value.
@Structure.FieldOrder("onStateChanged", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceCoreListener(
    @JvmField var onStateChanged: UniffiCallbackInterfaceCoreListenerMethod0? = null,
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure(){
    /**
     * Copies both callback fields from other into this struct, replacing whatever pointers it
     * held.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceCoreListener) {
        onStateChanged = other.onStateChanged
        uniffiFree = other.uniffiFree
    }

    class UniffiByValue(
        onStateChanged: UniffiCallbackInterfaceCoreListenerMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceCoreListener(onStateChanged,uniffiFree,), Structure.ByValue
}
