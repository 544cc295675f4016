/*
 * A JNA structure the native side fills after a call: a code of 0 means success, 1 an error and 2
 * a panic, with error_buf holding the details.
 */
package uniffi.gsmobile

import com.sun.jna.Structure

/**
 * FieldOrder fixes the memory layout, so code must stay before error_buf to match the native
 * structure.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue
    fun isSuccess(): Boolean {
        return code == 0.toByte()
    }

    fun isError(): Boolean {
        return code == 1.toByte()
    }

    fun isPanic(): Boolean {
        return code == 2.toByte()
    }

    companion object {
        /**
         * Builds the ByValue variant so that a status can be passed by value.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
