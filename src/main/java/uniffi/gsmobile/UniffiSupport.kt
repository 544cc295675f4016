package uniffi.gsmobile

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** A failure inside the native core, or a call status that the bindings do not expect. */
class InternalException(message: String) : kotlin.Exception(message)

/** Throws for a failed call: an error through the handler, a panic with its message. */
internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The panic message is a string in error_buf; lifting it frees the buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** Runs one native call with a fresh status and checks it. */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    return result
}

/** An object that holds a native handle until destroy(). */
interface Disposable {
    fun destroy()
}

/** Marks an object built with no native handle behind it. */
object NoPointer

/** Frees native handles once their owner is unreachable, or when clean() is called first. */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object {
        fun create(): UniffiCleaner = UniffiJnaCleaner()
    }
}

private class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/** The library name; a system property may point at another build of it. */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: componentName

/** Keeps Kotlin objects handed to the native side under a numeric handle. */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    // Starts at 1, so no handle crosses as a null pointer.
    private val counter = AtomicLong(1)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(1)
        map[handle] = obj
        return handle
    }

    fun get(handle: Long): T =
        map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T =
        map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

/** Implemented in Kotlin, called by the core after each change of its state. */
interface CoreListener {
    fun onStateChanged()
}

object FfiConverterTypeCoreListener {
    internal val handleMap = UniffiHandleMap<CoreListener>()

    fun lower(value: CoreListener): Pointer = Pointer(handleMap.insert(value))
}

internal interface UniffiCallbackInterfaceCoreListenerMethod0 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}
