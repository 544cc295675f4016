/*
 * Wraps a native Rust core object, held as a JNA Pointer, and exposes its operations as Kotlin
 * methods. Every method goes through callWithPointer, which raises a shared call counter, hands
 * the block a cloned handle from uniffiClonePointer, and lowers Kotlin arguments with FfiConverter
 * helpers. The block then calls the matching UniffiLib.INSTANCE function with a fresh
 * UniffiRustCallStatus, checks that status, and the raw result is lifted back to a Kotlin type.
 * The counter starts at 1 for the owner; destroy or close removes that count, and whichever step
 * brings the counter to zero runs the registered cleanable. Once the counter is zero, any further
 * call throws IllegalStateException instead of reaching native code.
 */
package uniffi.gsmobile

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implementing AutoCloseable lets callers scope a Core with use { }, which ends in close and
 * therefore destroy.
 */
open class Core : Disposable, AutoCloseable, CoreInterface
{
    // Adopts an existing native handle. The cleanup action captures only the pointer, so cleanup
    // can run without holding a reference to this Core.
    @Suppress("UNUSED_PRIVATE_PROPERTY")
    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleanable is kept so that destroy and callWithPointer can trigger cleanup when the
        // counter reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    @Suppress("UNUSED_PRIVATE_PROPERTY")
    /**
     * Creates an object with no connected Rust object; any call made on it fails.
     */
    constructor(noPointer: NoPointer) {
        // With a null pointer, any method call fails at the pointer!! in uniffiClonePointer with a
        // NullPointerException.
        this.pointer = null
        // This reads the field just set to null, so the registered action's run finds no pointer
        // and does nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Main constructor: the run block builds the native object from dataDir and listener, and its
    // result is passed to the Pointer constructor, which registers cleanup.
    constructor(dataDir: kotlin.String, listener: CoreListener) :
        this(kotlin.run {
            val _status = UniffiRustCallStatus()
            // Both arguments are lowered to their native forms before the call; the listener is
            // lowered through FfiConverterTypeCoreListener.
            val _pointer = UniffiLib.INSTANCE.uniffi_gsmobile_fn_constructor_core_new(FfiConverterString.lower(dataDir),FfiConverterTypeCoreListener.lower(listener),_status)
            // The status is checked before the returned pointer is adopted, so a failure reported
            // in the status is handled here, before this(...) registers any cleanup for it.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
            _pointer
        })

    // Null only for objects built with the NoPointer constructor.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes destroy act at most once, so the owner's initial count is dropped a single time even
    // if destroy or close is called repeatedly.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1, the owner's reference. Each in-flight callWithPointer adds 1 for its duration,
    // and zero means the native object has been or is being freed.
    private val callCounter = AtomicLong(1L)

    // Example: on an idle object the counter goes from 1 to 0 here and cleanup runs at once. If
    // one call is in flight, the counter goes from 2 to 1 here, and that call's finally block
    // takes it to 0 and performs the cleanup instead.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Only the decrement that reaches zero cleans, so cleanup is triggered from a
                // single place even when destroy races with running calls.
                cleanable.clean()
            }
        }
    }

    // Repeated close calls do nothing after the first, because destroy's compareAndSet guard lets
    // only one call through.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a live native handle and keeps the object from being freed until block
    // finishes. Since the function is inline, the block's body is inlined at each call site.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the current count, then validates it before trying to claim a slot.
            val c = this.callCounter.get()
            // Zero means destroy already dropped the last count. Incrementing from zero would
            // revive freed memory, so the method throws instead.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // A further increment would wrap to a negative value and corrupt the zero test used
            // for cleanup, so the method refuses the call.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer. If
            // block throws, the finally still runs.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this decrement is the one that
                // reaches zero, so the native object is freed right after the last active call
                // ends.
                cleanable.clean()
            }
        }
    }

    // Static nested class, so the cleanup action holds no reference to the Core itself.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * A null pointer, from the NoPointer constructor, makes this a no-op.
         */
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                // Releases the native object through the library's free function, using the
                // captured pointer.
                UniffiLib.INSTANCE.uniffi_gsmobile_fn_free_core(ptr, status)
                // The free call's status is checked in the same way as every method call.
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    // Asks the native side for a clone of the stored handle; pointer!! throws for NoPointer
    // objects. Within this class it is called only from callWithPointer, while the counter holds
    // the object alive.
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val clone = UniffiLib.INSTANCE.uniffi_gsmobile_fn_clone_core(
            pointer!!, status)
        // The clone is returned only after the status check passes.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clone
    }

    // A value-returning method: the raw native result leaves callWithPointer and is then lifted to
    // UInt, so lifting runs outside the counted section.
    override fun `appVersion`(): kotlin.UInt {
            return FfiConverterUInt.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_app_version(
        it, _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    override fun `authToken`(): kotlin.String? {
            // The optional converter means a null return is expected and allowed, not an error.
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_auth_token(
        it, _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The userId is lowered from ULong before the call; the result is a nullable ByteArray, so
    // callers must handle null.
    override fun `avatarBytes`(`userId`: kotlin.ULong): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_avatar_bytes(
        it, FfiConverterULong.lower(`userId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Takes a JSON string and returns a nullable string. Parsing and validating the JSON happen on
    // the native side, not here.
    override fun `commandJson`(`json`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_command_json(
        it, FfiConverterString.lower(`json`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The two ULong arguments are lowered and passed in the order peer, then ts.
    override fun `dmImage`(`peer`: kotlin.ULong, `ts`: kotlin.ULong): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_dm_image(
        it, FfiConverterULong.lower(`peer`),
    FfiConverterULong.lower(`ts`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The channel id is a UInt, unlike the ULong ids used for users and files in this class. The
    // result is a nullable ByteArray.
    override fun `emblemBytes`(`channelId`: kotlin.UInt): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_emblem_bytes(
        it, FfiConverterUInt.lower(`channelId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Same shape as mapBytes: a ULong file id in, and a nullable ByteArray out.
    override fun `fileThumb`(`fileId`: kotlin.ULong): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_file_thumb(
        it, FfiConverterULong.lower(`fileId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Takes no arguments beyond the handle. The native result is lifted through
    // FfiConverterBoolean.
    override fun `isDeafened`(): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_is_deafened(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Pairs with setUserMuted: both identify the user by the same ULong.
    override fun `isUserMuted`(`user`: kotlin.ULong): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_is_user_muted(
        it, FfiConverterULong.lower(`user`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns null when the native side supplies no bytes for this file id.
    override fun `mapBytes`(`fileId`: kotlin.ULong): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_map_bytes(
        it, FfiConverterULong.lower(`fileId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The native float is lifted unchanged through FfiConverterFloat.
    override fun `micLevel`(): kotlin.Float {
            return FfiConverterFloat.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_mic_level(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Both the argument and the result are UInt channel ids.
    override fun `parentOrSelf`(`channelId`: kotlin.UInt): kotlin.UInt {
            return FfiConverterUInt.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_parent_or_self(
        it, FfiConverterUInt.lower(`channelId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns null when the native side yields no VideoFrame. Callers that poll repeatedly must
    // treat null as a normal result.
    override fun `pollVideoFrame`(): VideoFrame? {
            return FfiConverterOptionalTypeVideoFrame.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_poll_video_frame(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns a plain Boolean. No state is cached on the Kotlin side between calls.
    override fun `proxyBridgeRunning`(): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_proxy_bridge_running(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The port is a UShort, limited to 0 through 65535. The three strings are lowered in the order
    // host, user, pass.
    override fun `proxyBridgeSetUpstream`(`host`: kotlin.String, `port`: kotlin.UShort, `user`: kotlin.String, `pass`: kotlin.String): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_proxy_bridge_set_upstream(
        it, FfiConverterString.lower(`host`),FfiConverterUShort.lower(`port`),FfiConverterString.lower(`user`),FfiConverterString.lower(`pass`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The fd Int is passed through as-is; this class does not open or close it. A nullable string
    // is returned, and the arguments are lowered in declaration order, ending with blockQuic.
    override fun `proxyBridgeStart`(`fd`: kotlin.Int, `host`: kotlin.String, `port`: kotlin.UShort, `user`: kotlin.String, `pass`: kotlin.String, `blockQuic`: kotlin.Boolean): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_proxy_bridge_start(
        it, FfiConverterInt.lower(`fd`),FfiConverterString.lower(`host`),FfiConverterUShort.lower(`port`),FfiConverterString.lower(`user`),FfiConverterString.lower(`pass`),FfiConverterBoolean.lower(`blockQuic`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Unlike most string getters here, this result is non-null.
    override fun `proxyBridgeStats`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_proxy_bridge_stats(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A Unit method: the block returns Unit, so there is nothing to lift and only the status check
    // can fail.
    override fun `proxyBridgeStop`() {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_proxy_bridge_stop(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The pcm buffer is lowered through FfiConverterByteArray; the Kotlin side does not inspect
    // its contents.
    override fun `pushAppAudio`(`pcm`: kotlin.ByteArray) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_push_app_audio(
        it, FfiConverterByteArray.lower(`pcm`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Same call shape as pushAppAudio, but routed to a different native function.
    override fun `pushCapture`(`pcm`: kotlin.ByteArray) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_push_capture(
        it, FfiConverterByteArray.lower(`pcm`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The three UByte arguments each range from 0 to 255. The data bytes are lowered last, after
    // the key flag.
    override fun `pushVideoEncoded`(`kind`: kotlin.UByte, `codec`: kotlin.UByte, `key`: kotlin.Boolean, `rot`: kotlin.UByte, `data`: kotlin.ByteArray) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_push_video_encoded(
        it, FfiConverterUByte.lower(`kind`),FfiConverterUByte.lower(`codec`),FfiConverterBoolean.lower(`key`),FfiConverterUByte.lower(`rot`),FfiConverterByteArray.lower(`data`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Returns a non-null ByteArray. Any relation between the samples count and the byte length is
    // defined natively.
    override fun `readPlayback`(`samples`: kotlin.UInt): kotlin.ByteArray {
            return FfiConverterByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_read_playback(
        it, FfiConverterUInt.lower(`samples`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The result is lifted through FfiConverterULong into an unsigned 64-bit value.
    override fun `rev`(): kotlin.ULong {
            return FfiConverterULong.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_rev(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Takes settings as JSON and returns a nullable string; settingsJson reads settings back.
    override fun `saveSettingsJson`(`json`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_save_settings_json(
        it, FfiConverterString.lower(`json`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The image is lowered with the optional converter, so null is a valid argument meaning no
    // image.
    override fun `sendDm`(`to`: kotlin.ULong, `body`: kotlin.String, `image`: kotlin.ByteArray?): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_send_dm(
        it, FfiConverterULong.lower(`to`),FfiConverterString.lower(`body`),FfiConverterOptionalByteArray.lower(`image`),
    _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns nothing; as in sendDm, image may be null.
    override fun `sendFeedback`(`kind`: kotlin.UByte, `text`: kotlin.String, `image`: kotlin.ByteArray?) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_send_feedback(
        it, FfiConverterUByte.lower(`kind`),FfiConverterString.lower(`text`),FfiConverterOptionalByteArray.lower(`image`),
    _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The path string is passed through unchanged; this class does not check whether the file
    // exists.
    override fun `sendFile`(`path`: kotlin.String, `caption`: kotlin.String) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_send_file(
        it, FfiConverterString.lower(`path`),FfiConverterString.lower(`caption`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The peer is nullable and lowered through FfiConverterOptionalULong, so null can be passed as
    // a value.
    override fun `setActiveDm`(`peer`: kotlin.ULong?) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_active_dm(
        it, FfiConverterOptionalULong.lower(`peer`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The jpeg bytes are lowered as-is, with no format check on the Kotlin side.
    override fun `setAvatar`(`jpeg`: kotlin.ByteArray) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_avatar(
        it, FfiConverterByteArray.lower(`jpeg`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The float is lowered unchanged; any range limit applies natively.
    override fun `setBeepVolume`(`v`: kotlin.Float) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_beep_volume(
        it, FfiConverterFloat.lower(`v`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The flag and the float are lowered in order: on, then gb.
    override fun `setChatHistory`(`on`: kotlin.Boolean, `gb`: kotlin.Float) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_chat_history(
        it, FfiConverterBoolean.lower(`on`),FfiConverterFloat.lower(`gb`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The four Boolean flags are lowered in declaration order, so reordering parameters here
    // changes their native meaning.
    override fun `setDsp`(`noiseSuppression`: kotlin.Boolean, `agc`: kotlin.Boolean, `highPass`: kotlin.Boolean, `echo`: kotlin.Boolean) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_dsp(
        it, FfiConverterBoolean.lower(`noiseSuppression`),FfiConverterBoolean.lower(`agc`),FfiConverterBoolean.lower(`highPass`),FfiConverterBoolean.lower(`echo`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The millisecond value is unsigned, so negative values cannot be expressed.
    override fun `setJitterMs`(`ms`: kotlin.UInt) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_jitter_ms(
        it, FfiConverterUInt.lower(`ms`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Same shape as setBeepVolume: a single float with no Kotlin-side clamping.
    override fun `setMasterVolume`(`v`: kotlin.Float) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_master_volume(
        it, FfiConverterFloat.lower(`v`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The gain float is passed through unchanged.
    override fun `setMicGain`(`gain`: kotlin.Float) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_mic_gain(
        it, FfiConverterFloat.lower(`gain`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // A single Boolean is lowered; repeated calls with the same value are all forwarded.
    override fun `setPtt`(`down`: kotlin.Boolean) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_ptt(
        it, FfiConverterBoolean.lower(`down`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Sets the value that isUserMuted reports for the same ULong user.
    override fun `setUserMuted`(`user`: kotlin.ULong, `muted`: kotlin.Boolean) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_user_muted(
        it, FfiConverterULong.lower(`user`),FfiConverterBoolean.lower(`muted`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Paired with userVolume, which reads a Float for the same user id.
    override fun `setUserVolume`(`user`: kotlin.ULong, `volume`: kotlin.Float) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_user_volume(
        it, FfiConverterULong.lower(`user`),FfiConverterFloat.lower(`volume`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Lowered in the order enabled, threshold, hangoverMs; the last is an unsigned millisecond
    // count.
    override fun `setVox`(`enabled`: kotlin.Boolean, `threshold`: kotlin.Float, `hangoverMs`: kotlin.UInt) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_vox(
        it, FfiConverterBoolean.lower(`enabled`),FfiConverterFloat.lower(`threshold`),FfiConverterUInt.lower(`hangoverMs`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // The two lists are lowered independently through separate sequence converters. This method
    // does not compare their lengths.
    override fun `setWatchedStreams`(`users`: List<kotlin.ULong>, `volumes`: List<kotlin.Float>) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_set_watched_streams(
        it, FfiConverterSequenceULong.lower(`users`),FfiConverterSequenceFloat.lower(`volumes`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Returns a non-null JSON string, the read side of saveSettingsJson.
    override fun `settingsJson`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_settings_json(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A non-null string result; its JSON content comes entirely from the native side.
    override fun `snapshotJson`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_snapshot_json(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns nothing; stopVoiceMemo returns bytes through a separate call.
    override fun `startVoiceMemo`() {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_start_voice_memo(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // Returns a nullable ByteArray, so callers must handle the case where no bytes come back.
    override fun `stopVoiceMemo`(): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_stop_voice_memo(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Returns a nullable string, so null is an ordinary result here.
    override fun `takeChannelGone`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_channel_gone(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The outer value may be null. When present, it is a list of strings lifted through
    // FfiConverterOptionalSequenceString.
    override fun `takeChannelRenamed`(): List<kotlin.String>? {
            return FfiConverterOptionalSequenceString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_channel_renamed(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Same optional-string shape as takeChannelGone.
    override fun `takeJoinDenied`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_join_denied(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Same optional-string shape; null means the native side supplied no value.
    override fun `takePinJoined`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_pin_joined(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A nullable string lifted through the optional string converter.
    override fun `takeVideoRxDiag`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_video_rx_diag(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Like the other take methods, a nullable string through the same converter.
    override fun `takeYandexUrl`(): kotlin.String? {
            return FfiConverterOptionalString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_take_yandex_url(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Takes a UInt channel id and jpeg bytes, the same id type that emblemBytes accepts.
    override fun `uploadEmblem`(`channelId`: kotlin.UInt, `jpeg`: kotlin.ByteArray) {
            return callWithPointer {
    val _status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_upload_emblem(
        it, FfiConverterUInt.lower(`channelId`),FfiConverterByteArray.lower(`jpeg`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
        }
    

    // A Float is lifted for the given ULong user, matching the id used by setUserVolume.
    override fun `userVolume`(`user`: kotlin.ULong): kotlin.Float {
            return FfiConverterFloat.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_user_volume(
        it, FfiConverterULong.lower(`user`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A non-null string, while voiceLatencyMs returns a UInt.
    override fun `voiceLatencyDetail`(): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_voice_latency_detail(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // The unsigned result is lifted through FfiConverterUInt.
    override fun `voiceLatencyMs`(): kotlin.UInt {
            return FfiConverterUInt.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_voice_latency_ms(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A single unsigned byte, from 0 to 255. How its value is interpreted is not defined in this
    // class.
    override fun `wantedVideoCodecs`(): kotlin.UByte {
            return FfiConverterUByte.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_wanted_video_codecs(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A non-null list of UInt lifted through FfiConverterSequenceUInt. It may be empty, but never
    // null.
    override fun `wantedVideoParams`(): List<kotlin.UInt> {
            return FfiConverterSequenceUInt.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_wanted_video_params(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // A Boolean lifted after the call; nothing is cached between calls.
    override fun `wantsCapture`(): kotlin.Boolean {
            return FfiConverterBoolean.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_wants_capture(
        it,  _status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // Takes a UInt channel id and returns a non-null JSON string.
    override fun `warehouseMapsJson`(`channelId`: kotlin.UInt): kotlin.String {
            return FfiConverterString.lift(callWithPointer {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.INSTANCE.uniffi_gsmobile_fn_method_core_warehouse_maps_json(
        it, FfiConverterUInt.lower(`channelId`),_status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _result
})
        }
    

    // An empty companion object, which gives other code a place to attach extension members on
    // Core.Companion.
    companion object
}
