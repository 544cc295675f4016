/*
 * Declares the native functions of the gsmobile library through JNA and loads them once, lazily,
 * into a shared INSTANCE. On first access, loading binds IntegrityCheckingUniffiLib and runs
 * uniffiCheckContractApiVersion and uniffiCheckApiChecksums on it. It then binds this interface
 * and registers uniffiCallbackInterfaceCoreListener, so both steps finish before any caller
 * receives INSTANCE. Most functions take a UniffiRustCallStatus as their last argument, which the
 * native side writes to report the outcome. Object methods take the object's Pointer first, and
 * the RustBuffer and future helpers manage native memory and pending results.
 */
package uniffi.gsmobile

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binds each method here by its name to the native symbol of the same name, so renaming a
 * method breaks the binding even though Kotlin still compiles.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses load the library
         * only once. If the initializer throws, no value is stored and the next access runs the
         * whole block again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // This first handle is used only for the two checks in the also block; the value the
            // lazy block returns comes from the second load.
            Native.load(findLibraryName("gsmobile"), IntegrityCheckingUniffiLib::class.java)
            .also { lib: IntegrityCheckingUniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // If either check throws, the exception escapes the lazy block before the second
                // load runs, so no caller ever gets an INSTANCE that failed the checks.
                uniffiCheckApiChecksums(lib)
            }
            // The last expression of the lazy block becomes INSTANCE. Registering inside also
            // means the listener registration has already run by the time any code can call
            // through INSTANCE, including the Core constructor that takes a listener.
            Native.load(findLibraryName("gsmobile"), UniffiLib::class.java).also { lib ->
                        uniffiCallbackInterfaceCoreListener.register(lib)
                }
        }

        /**
         * Kept separate from INSTANCE, so the cleaner is created on its own first access and does
         * not trigger library loading.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Returns a new pointer to the same native object; the caller owns that pointer and must later
     * pass it to free_core.
     */
    fun uniffi_gsmobile_fn_clone_core(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Releases one pointer obtained from the constructor or from clone_core; after this the
     * pointer must not be passed to any other function.
     */
    fun uniffi_gsmobile_fn_free_core(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * dataDir is passed as a RustBuffer by value and listener as a native pointer; the returned
     * Core pointer is what every method_core function takes first.
     */
    fun uniffi_gsmobile_fn_constructor_core_new(`dataDir`: RustBuffer.ByValue,`listener`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Same clone and free pairing as for Core, applied to listener pointers.
     */
    fun uniffi_gsmobile_fn_clone_corelistener(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_gsmobile_fn_free_corelistener(`ptr`: Pointer, uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Takes no UniffiRustCallStatus, so a failure here cannot be reported through a status the way
     * the other calls report it.
     */
    fun uniffi_gsmobile_fn_init_callback_vtable_corelistener(`vtable`: UniffiVTableCallbackInterfaceCoreListener,
    ): Unit

    /**
     * Functions named func take no object pointer. Each one that returns a RustBuffer hands that
     * buffer to the caller, who must read it and then release it.
     */
    fun uniffi_gsmobile_fn_func_chat_welcome_body(`theme`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_func_chat_welcome_title(`channel`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_func_core_log(`line`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_func_lexicon_json(`theme`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_func_normalize_addr(`addr`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * n is passed as a plain 32-bit Int, with no buffer serialization.
     */
    fun uniffi_gsmobile_fn_func_on_air_text(`n`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_func_people_text(`n`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_func_proxy_host_error(`host`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Takes only the status argument and returns its result in a RustBuffer.
     */
    fun uniffi_gsmobile_fn_func_strings_json(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Every method_core function takes a Core pointer first. That pointer must come from the
     * constructor or clone_core and must not have been freed yet.
     */
    fun uniffi_gsmobile_fn_method_core_app_version(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun uniffi_gsmobile_fn_method_core_auth_token(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * userId is a 64-bit Long passed directly; the result comes back in a RustBuffer that the
     * caller must free.
     */
    fun uniffi_gsmobile_fn_method_core_avatar_bytes(`ptr`: Pointer,`userId`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_command_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_dm_image(`ptr`: Pointer,`peer`: Long,`ts`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_emblem_bytes(`ptr`: Pointer,`channelId`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_file_thumb(`ptr`: Pointer,`fileId`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The result is returned as a raw Byte; turning it into a Kotlin value is left to the calling
     * code.
     */
    fun uniffi_gsmobile_fn_method_core_is_deafened(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_gsmobile_fn_method_core_is_user_muted(`ptr`: Pointer,`user`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_gsmobile_fn_method_core_map_bytes(`ptr`: Pointer,`fileId`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Scalar results such as this Float come back directly, with no buffer to free.
     */
    fun uniffi_gsmobile_fn_method_core_mic_level(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun uniffi_gsmobile_fn_method_core_parent_or_self(`ptr`: Pointer,`channelId`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun uniffi_gsmobile_fn_method_core_poll_video_frame(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_proxy_bridge_running(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    /**
     * port is a signed 16-bit Short, so values above 32767 appear negative on the Kotlin side: for
     * example, 40000 is passed as -25536. Any conversion from an Int port must keep only the low
     * 16 bits.
     */
    fun uniffi_gsmobile_fn_method_core_proxy_bridge_set_upstream(`ptr`: Pointer,`host`: RustBuffer.ByValue,`port`: Short,`user`: RustBuffer.ByValue,`pass`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    /**
     * Besides the upstream settings, this call takes an Int fd and a Byte flag. Unlike
     * set_upstream, it returns a RustBuffer rather than a Byte.
     */
    fun uniffi_gsmobile_fn_method_core_proxy_bridge_start(`ptr`: Pointer,`fd`: Int,`host`: RustBuffer.ByValue,`port`: Short,`user`: RustBuffer.ByValue,`pass`: RustBuffer.ByValue,`blockQuic`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_proxy_bridge_stats(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_proxy_bridge_stop(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * pcm arrives as one RustBuffer by value, so the caller must serialize the samples into a
     * buffer before the call.
     */
    fun uniffi_gsmobile_fn_method_core_push_app_audio(`ptr`: Pointer,`pcm`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_push_capture(`ptr`: Pointer,`pcm`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * kind, codec, key and rot are each passed as a single Byte, so each value must fit in 8 bits.
     * The payload travels separately in data.
     */
    fun uniffi_gsmobile_fn_method_core_push_video_encoded(`ptr`: Pointer,`kind`: Byte,`codec`: Byte,`key`: Byte,`rot`: Byte,`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * samples is an Int count and the output comes back in a RustBuffer the caller must free.
     */
    fun uniffi_gsmobile_fn_method_core_read_playback(`ptr`: Pointer,`samples`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Returns a 64-bit Long directly.
     */
    fun uniffi_gsmobile_fn_method_core_rev(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_gsmobile_fn_method_core_save_settings_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * to is a Long; body and image are each passed as their own RustBuffer, and the call returns a
     * RustBuffer.
     */
    fun uniffi_gsmobile_fn_method_core_send_dm(`ptr`: Pointer,`to`: Long,`body`: RustBuffer.ByValue,`image`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_send_feedback(`ptr`: Pointer,`kind`: Byte,`text`: RustBuffer.ByValue,`image`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_send_file(`ptr`: Pointer,`path`: RustBuffer.ByValue,`caption`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_active_dm(`ptr`: Pointer,`peer`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_avatar(`ptr`: Pointer,`jpeg`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_beep_volume(`ptr`: Pointer,`v`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_chat_history(`ptr`: Pointer,`on`: Byte,`gb`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_dsp(`ptr`: Pointer,`noiseSuppression`: Byte,`agc`: Byte,`highPass`: Byte,`echo`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_jitter_ms(`ptr`: Pointer,`ms`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_master_volume(`ptr`: Pointer,`v`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_mic_gain(`ptr`: Pointer,`gain`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_ptt(`ptr`: Pointer,`down`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_user_muted(`ptr`: Pointer,`user`: Long,`muted`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_user_volume(`ptr`: Pointer,`user`: Long,`volume`: Float,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_set_vox(`ptr`: Pointer,`enabled`: Byte,`threshold`: Float,`hangoverMs`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * users and volumes travel as two separate RustBuffers, so their encodings are built
     * independently by the caller.
     */
    fun uniffi_gsmobile_fn_method_core_set_watched_streams(`ptr`: Pointer,`users`: RustBuffer.ByValue,`volumes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_settings_json(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_snapshot_json(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_start_voice_memo(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_stop_voice_memo(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Like the other take functions, this takes only the Core pointer and status and returns a
     * RustBuffer that the caller must free.
     */
    fun uniffi_gsmobile_fn_method_core_take_channel_gone(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_take_channel_renamed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_take_join_denied(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_take_pin_joined(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_take_video_rx_diag(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_take_yandex_url(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_upload_emblem(`ptr`: Pointer,`channelId`: Int,`jpeg`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_gsmobile_fn_method_core_user_volume(`ptr`: Pointer,`user`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun uniffi_gsmobile_fn_method_core_voice_latency_detail(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_voice_latency_ms(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun uniffi_gsmobile_fn_method_core_wanted_video_codecs(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_gsmobile_fn_method_core_wanted_video_params(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_gsmobile_fn_method_core_wants_capture(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun uniffi_gsmobile_fn_method_core_warehouse_maps_json(`ptr`: Pointer,`channelId`: Int,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Called with a listener pointer rather than a Core pointer.
     */
    fun uniffi_gsmobile_fn_method_corelistener_on_state_changed(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * size is a Long byte count and the returned buffer belongs to the caller until it is passed
     * to rustbuffer_free.
     */
    fun ffi_gsmobile_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Wraps foreign bytes passed by value and returns them as a RustBuffer.
     */
    fun ffi_gsmobile_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * After this call the buffer's memory must not be read, and the same buffer must not be freed
     * twice.
     */
    fun ffi_gsmobile_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The returned buffer takes the place of the one passed in, so the caller keeps using the
     * return value rather than the argument.
     */
    fun ffi_gsmobile_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Each result type has its own group of poll, cancel, free and complete functions. A handle is
     * polled with a continuation callback until that callback reports readiness, then complete
     * reads the result and fills the status, and free releases the handle.
     */
    fun ffi_gsmobile_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    /**
     * cancel and free take only the handle and no status, so they report no errors back.
     */
    fun ffi_gsmobile_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_u8(`handle`: Long,
    ): Unit

    /**
     * complete returns the typed value, here a Byte, and writes the outcome into uniffi_out_err.
     */
    fun ffi_gsmobile_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_gsmobile_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_i8(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_gsmobile_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_u16(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_gsmobile_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_i16(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_gsmobile_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_u32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_gsmobile_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_i32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_gsmobile_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_u64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_gsmobile_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_i64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_gsmobile_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_f32(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_gsmobile_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_f64(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double

    /**
     * The pointer variant returns a native object pointer from complete, which the caller then
     * owns like one from a constructor.
     */
    fun ffi_gsmobile_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_pointer(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_pointer(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * The rust_buffer variant returns a RustBuffer from complete, and that buffer must be freed by
     * the caller.
     */
    fun ffi_gsmobile_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_gsmobile_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_cancel_void(`handle`: Long,
    ): Unit

    fun ffi_gsmobile_rust_future_free_void(`handle`: Long,
    ): Unit

    /**
     * complete_void returns Unit, so the written status is the only sign of whether the operation
     * succeeded.
     */
    fun ffi_gsmobile_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit

}
