/*
 * Checks that the loaded native library matches these bindings. One call returns the contract
 * version, and one call per exported constructor, function or method returns a 16-bit checksum.
 * uniffiCheckContractApiVersion compares the version with a constant, and uniffiCheckApiChecksums
 * compares each checksum with a fixed value; both throw RuntimeException at the first difference.
 * The two functions share no state and neither calls the other. Both read from the same
 * IntegrityCheckingUniffiLib instance and return nothing when all values match.
 */
package uniffi.gsmobile

import com.sun.jna.Library

/**
 * The library's version and per-function checksums, read before any other call so that a
 * library built from another interface is refused instead of called with the wrong arguments.
 */
internal interface IntegrityCheckingUniffiLib : Library {
    /**
     * This is the one getter that returns an Int rather than a Short. It is compared with a single
     * constant, so no narrowing is involved.
     */
    fun ffi_gsmobile_uniffi_contract_version(): Int

    /**
     * Each checksum getter takes no arguments and returns a Short. Its name pairs it with one
     * native entry point, and uniffiCheckApiChecksums holds the expected value for each. The
     * interface declares 70 functions: the version getter and 69 checksum getters. Adding a getter
     * here checks nothing until a matching comparison is added below.
     */
    fun uniffi_gsmobile_checksum_constructor_core_new(): Short
    fun uniffi_gsmobile_checksum_func_chat_welcome_body(): Short
    fun uniffi_gsmobile_checksum_func_chat_welcome_title(): Short
    fun uniffi_gsmobile_checksum_func_core_log(): Short
    fun uniffi_gsmobile_checksum_func_lexicon_json(): Short
    fun uniffi_gsmobile_checksum_func_normalize_addr(): Short
    fun uniffi_gsmobile_checksum_func_on_air_text(): Short
    fun uniffi_gsmobile_checksum_func_people_text(): Short
    fun uniffi_gsmobile_checksum_func_proxy_host_error(): Short
    fun uniffi_gsmobile_checksum_func_strings_json(): Short
    /**
     * From here on the getters cover methods of the core object. They are sorted by name, like the
     * functions above, and the checks below follow the same order.
     */
    fun uniffi_gsmobile_checksum_method_core_app_version(): Short
    fun uniffi_gsmobile_checksum_method_core_auth_token(): Short
    fun uniffi_gsmobile_checksum_method_core_avatar_bytes(): Short
    fun uniffi_gsmobile_checksum_method_core_command_json(): Short
    fun uniffi_gsmobile_checksum_method_core_dm_image(): Short
    fun uniffi_gsmobile_checksum_method_core_emblem_bytes(): Short
    fun uniffi_gsmobile_checksum_method_core_file_thumb(): Short
    fun uniffi_gsmobile_checksum_method_core_is_deafened(): Short
    fun uniffi_gsmobile_checksum_method_core_is_user_muted(): Short
    fun uniffi_gsmobile_checksum_method_core_map_bytes(): Short
    fun uniffi_gsmobile_checksum_method_core_mic_level(): Short
    fun uniffi_gsmobile_checksum_method_core_parent_or_self(): Short
    fun uniffi_gsmobile_checksum_method_core_poll_video_frame(): Short
    fun uniffi_gsmobile_checksum_method_core_proxy_bridge_running(): Short
    fun uniffi_gsmobile_checksum_method_core_proxy_bridge_set_upstream(): Short
    fun uniffi_gsmobile_checksum_method_core_proxy_bridge_start(): Short
    fun uniffi_gsmobile_checksum_method_core_proxy_bridge_stats(): Short
    fun uniffi_gsmobile_checksum_method_core_proxy_bridge_stop(): Short
    fun uniffi_gsmobile_checksum_method_core_push_app_audio(): Short
    fun uniffi_gsmobile_checksum_method_core_push_capture(): Short
    fun uniffi_gsmobile_checksum_method_core_push_video_encoded(): Short
    fun uniffi_gsmobile_checksum_method_core_read_playback(): Short
    fun uniffi_gsmobile_checksum_method_core_rev(): Short
    fun uniffi_gsmobile_checksum_method_core_save_settings_json(): Short
    fun uniffi_gsmobile_checksum_method_core_send_dm(): Short
    fun uniffi_gsmobile_checksum_method_core_send_feedback(): Short
    fun uniffi_gsmobile_checksum_method_core_send_file(): Short
    fun uniffi_gsmobile_checksum_method_core_set_active_dm(): Short
    fun uniffi_gsmobile_checksum_method_core_set_avatar(): Short
    fun uniffi_gsmobile_checksum_method_core_set_beep_volume(): Short
    fun uniffi_gsmobile_checksum_method_core_set_chat_history(): Short
    fun uniffi_gsmobile_checksum_method_core_set_dsp(): Short
    fun uniffi_gsmobile_checksum_method_core_set_jitter_ms(): Short
    fun uniffi_gsmobile_checksum_method_core_set_master_volume(): Short
    fun uniffi_gsmobile_checksum_method_core_set_mic_gain(): Short
    fun uniffi_gsmobile_checksum_method_core_set_ptt(): Short
    fun uniffi_gsmobile_checksum_method_core_set_user_muted(): Short
    fun uniffi_gsmobile_checksum_method_core_set_user_volume(): Short
    fun uniffi_gsmobile_checksum_method_core_set_vox(): Short
    fun uniffi_gsmobile_checksum_method_core_set_watched_streams(): Short
    fun uniffi_gsmobile_checksum_method_core_settings_json(): Short
    fun uniffi_gsmobile_checksum_method_core_snapshot_json(): Short
    fun uniffi_gsmobile_checksum_method_core_start_voice_memo(): Short
    fun uniffi_gsmobile_checksum_method_core_stop_voice_memo(): Short
    fun uniffi_gsmobile_checksum_method_core_take_channel_gone(): Short
    fun uniffi_gsmobile_checksum_method_core_take_channel_renamed(): Short
    fun uniffi_gsmobile_checksum_method_core_take_join_denied(): Short
    fun uniffi_gsmobile_checksum_method_core_take_pin_joined(): Short
    fun uniffi_gsmobile_checksum_method_core_take_video_rx_diag(): Short
    fun uniffi_gsmobile_checksum_method_core_take_yandex_url(): Short
    fun uniffi_gsmobile_checksum_method_core_upload_emblem(): Short
    fun uniffi_gsmobile_checksum_method_core_user_volume(): Short
    fun uniffi_gsmobile_checksum_method_core_voice_latency_detail(): Short
    fun uniffi_gsmobile_checksum_method_core_voice_latency_ms(): Short
    fun uniffi_gsmobile_checksum_method_core_wanted_video_codecs(): Short
    fun uniffi_gsmobile_checksum_method_core_wanted_video_params(): Short
    fun uniffi_gsmobile_checksum_method_core_wants_capture(): Short
    fun uniffi_gsmobile_checksum_method_core_warehouse_maps_json(): Short
    /**
     * This is the last getter. Its checksum belongs to the listener method that Kotlin implements
     * for the core to call, not to a method that Kotlin calls.
     */
    fun uniffi_gsmobile_checksum_method_corelistener_on_state_changed(): Short
}

/**
 * Reads the native version once per call and compares it with a constant held in this function.
 * Nothing is cached, so every call asks the library again.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 29
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_gsmobile_uniffi_contract_version()
    // Any difference fails, higher or lower, and there is no range of accepted versions. For
    // example, a library reporting 28 or 30 is refused alike.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Compares the 69 checksums in turn and throws at the first mismatch, so later getters are not
 * called. Every message carries the same text and names no entry point, so finding the one that
 * differs means calling the getters one by one.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Expected values are written as Ints and narrowed with toShort, which keeps the low 16 bits.
    // This one is below 32768, so it stays as written.
    if (lib.uniffi_gsmobile_checksum_constructor_core_new() != 16062.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_chat_welcome_body() != 2062.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_chat_welcome_title() != 14780.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 46714 is above Short.MAX_VALUE (32767), so toShort wraps it to 46714 - 65536 = -18822. That
    // is the value the library call must return here.
    if (lib.uniffi_gsmobile_checksum_func_core_log() != 46714.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This one wraps as well: 33247 - 65536 = -32289.
    if (lib.uniffi_gsmobile_checksum_func_lexicon_json() != 33247.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_normalize_addr() != 28519.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_on_air_text() != 292.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_people_text() != 15771.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_proxy_host_error() != 19734.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_func_strings_json() != 32697.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The method checksums start here, in the same order as their getters.
    if (lib.uniffi_gsmobile_checksum_method_core_app_version() != 18093.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The native side must return -32197, since 33339 - 65536 = -32197.
    if (lib.uniffi_gsmobile_checksum_method_core_auth_token() != 33339.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_avatar_bytes() != 15698.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_command_json() != 16355.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_dm_image() != 29906.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_emblem_bytes() != 21605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_file_thumb() != 26686.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 47290 narrows to -18246.
    if (lib.uniffi_gsmobile_checksum_method_core_is_deafened() != 47290.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 52011 narrows to -13525.
    if (lib.uniffi_gsmobile_checksum_method_core_is_user_muted() != 52011.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 61119 narrows to -4417, which is the Short the call must yield.
    if (lib.uniffi_gsmobile_checksum_method_core_map_bytes() != 61119.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_mic_level() != 12235.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 51684 narrows to -13852.
    if (lib.uniffi_gsmobile_checksum_method_core_parent_or_self() != 51684.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_poll_video_frame() != 22844.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_proxy_bridge_running() != 18055.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_proxy_bridge_set_upstream() != 27200.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_proxy_bridge_start() != 30244.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_proxy_bridge_stats() != 32539.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_proxy_bridge_stop() != 26912.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_push_app_audio() != 4326.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_push_capture() != 23906.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 35542 is above 32767 and compares as -29994.
    if (lib.uniffi_gsmobile_checksum_method_core_push_video_encoded() != 35542.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_read_playback() != 14641.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 39700 compares as -25836.
    if (lib.uniffi_gsmobile_checksum_method_core_rev() != 39700.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_save_settings_json() != 19561.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_send_dm() != 17489.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_send_feedback() != 1885.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 59712 compares as -5824.
    if (lib.uniffi_gsmobile_checksum_method_core_send_file() != 59712.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_active_dm() != 12598.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_avatar() != 30963.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 38841 compares as -26695.
    if (lib.uniffi_gsmobile_checksum_method_core_set_beep_volume() != 38841.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_chat_history() != 30635.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_dsp() != 29561.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_jitter_ms() != 12409.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 51431 wraps to -14105.
    if (lib.uniffi_gsmobile_checksum_method_core_set_master_volume() != 51431.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_mic_gain() != 6345.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 51478 wraps to -14058, so it differs from the value above by the same 47 as the unwrapped
    // ones.
    if (lib.uniffi_gsmobile_checksum_method_core_set_ptt() != 51478.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 47633 wraps to -17903.
    if (lib.uniffi_gsmobile_checksum_method_core_set_user_muted() != 47633.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_user_volume() != 16272.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 40803 wraps to -24733.
    if (lib.uniffi_gsmobile_checksum_method_core_set_vox() != 40803.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_set_watched_streams() != 15050.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_settings_json() != 31129.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 60254 is expected back as -5282.
    if (lib.uniffi_gsmobile_checksum_method_core_snapshot_json() != 60254.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 55567 is expected back as -9969.
    if (lib.uniffi_gsmobile_checksum_method_core_start_voice_memo() != 55567.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 58685 is expected back as -6851.
    if (lib.uniffi_gsmobile_checksum_method_core_stop_voice_memo() != 58685.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 64778 is the closest to 65536 here, so it narrows to a small negative: -758.
    if (lib.uniffi_gsmobile_checksum_method_core_take_channel_gone() != 64778.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 50209 narrows to -15327.
    if (lib.uniffi_gsmobile_checksum_method_core_take_channel_renamed() != 50209.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 41513 narrows to -24023.
    if (lib.uniffi_gsmobile_checksum_method_core_take_join_denied() != 41513.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_take_pin_joined() != 18908.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_take_video_rx_diag() != 6387.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_take_yandex_url() != 30494.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 43885 narrows to -21651.
    if (lib.uniffi_gsmobile_checksum_method_core_upload_emblem() != 43885.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_user_volume() != 2735.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_voice_latency_detail() != 25878.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_voice_latency_ms() != 25991.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_wanted_video_codecs() != 16386.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_gsmobile_checksum_method_core_wanted_video_params() != 10531.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 50783 narrows to -14753.
    if (lib.uniffi_gsmobile_checksum_method_core_wants_capture() != 50783.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 41555 narrows to -23981.
    if (lib.uniffi_gsmobile_checksum_method_core_warehouse_maps_json() != 41555.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This is the last comparison. If it passes, the function returns normally after 69 native
    // calls.
    if (lib.uniffi_gsmobile_checksum_method_corelistener_on_state_changed() != 2627.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
