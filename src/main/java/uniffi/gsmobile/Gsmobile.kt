/*
 * Top-level entry points into the native core. Each one lowers its Kotlin arguments with the
 * matching FfiConverter, makes one call on UniffiLib.INSTANCE inside uniffiRustCall, and lifts the
 * returned buffer into a String. uniffiRustCall checks the call status before it returns, so on a
 * failed call nothing is lifted and the exception reaches the caller.
 */
package uniffi.gsmobile

// The core's top-level functions.

fun `chatWelcomeBody`(`theme`: kotlin.UByte): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_chat_welcome_body(FfiConverterUByte.lower(`theme`), _status)
    })

fun `chatWelcomeTitle`(`channel`: kotlin.String): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_chat_welcome_title(FfiConverterString.lower(`channel`), _status)
    })

/**
 * This is the only wrapper here with no lift. Its result is whatever the native call returns,
 * passed through unchanged.
 */
fun `coreLog`(`line`: kotlin.String) =
    uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_core_log(FfiConverterString.lower(`line`), _status)
    }

fun `lexiconJson`(`theme`: kotlin.UByte): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_lexicon_json(FfiConverterUByte.lower(`theme`), _status)
    })

fun `normalizeAddr`(`addr`: kotlin.String): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_normalize_addr(FfiConverterString.lower(`addr`), _status)
    })

/**
 * The count goes through FfiConverterUInt, as peopleText's does, so both take the same unsigned
 * argument type.
 */
fun `onAirText`(`n`: kotlin.UInt): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_on_air_text(FfiConverterUInt.lower(`n`), _status)
    })

fun `peopleText`(`n`: kotlin.UInt): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_people_text(FfiConverterUInt.lower(`n`), _status)
    })

/**
 * This call takes no arguments, so only the status is passed.
 */
fun `stringsJson`(): kotlin.String =
    FfiConverterString.lift(uniffiRustCall() { _status ->
        UniffiLib.INSTANCE.uniffi_gsmobile_fn_func_strings_json(_status)
    })
