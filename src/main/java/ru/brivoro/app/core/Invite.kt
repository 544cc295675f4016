/*
 * Turns a join target into a shareable string and back. build joins server, channel and password
 * with newlines, XORs the UTF-8 bytes against KEY and base64url-encodes them without padding or
 * wrapping. parse tries the PIN form first, then the encoded form, and otherwise hands the text to
 * parsePlain. Because XOR with the same key undoes itself, one xor helper serves both encoding and
 * decoding.
 */
package ru.brivoro.app.core

import android.util.Base64
import java.io.ByteArrayOutputStream

/** Invite links carrying base64url(server\nchannel\npassword) with a fixed XOR "seal" —
 *  deters casual parsing. NOT real security. */
object Invite {
    /**
     * For a PIN link, channel is empty, password is null and only pin carries the target.
     */
    data class Join(val server: String?, val channel: String, val password: String?, val pin: String? = null)

    private const val PREFIX = ""
    private const val PIN_PREFIX = ""

    private val KEY = "brivoro-invite-obfuscation-key-2026".toByteArray(Charsets.UTF_8)

    fun build(server: String, channel: String, password: String?): String {
        val payload = "$server\n$channel\n${password ?: ""}"
        return PREFIX + encode(payload.toByteArray(Charsets.UTF_8))
    }

    // PIN link: carries only the channel's invite PIN, with the server host appended
    // when one is given.
    fun buildPin(server: String, pin: String): String =
        if (server.isEmpty()) PIN_PREFIX + pin else PIN_PREFIX + pin + "" + server

    /**
     * Returns null when nothing usable is found, including when base64 or UTF-8 decoding throws.
     */
    fun parse(raw: String): Join? {
        val s = raw.trim()
        if (s.contains(PIN_PREFIX) || s.contains("join?p=")) {
            // PIN form: an 8-digit PIN, with the server host optionally in a query parameter.
            val after = if (s.contains(PIN_PREFIX))
                s.substringAfter(PIN_PREFIX) else s.substringAfter("join?p=")
            val head = after.substringBefore('&').substringBefore('#')
            val pin = head.filter { c -> c.isDigit() }
            val server = after.split(*charArrayOf()).drop(1).firstOrNull { p -> p.startsWith("") }
                ?.removePrefix("")?.urlDecode()?.takeIf { t -> t.isNotBlank() }
            // A PIN that has 7 or 9 digits after filtering gives null rather than a partial Join.
            return if (pin.length == 8) Join(server, "", null, pin) else null
        }
        val b64 = when {
            s.contains(PREFIX) -> s.substringAfter(PREFIX)
            s.contains("join?d=") -> s.substringAfter("join?d=")
            else -> return parsePlain(s)
        }
        // Anything after the first & or # is cut off before base64 decoding, so extra query
        // parameters or a fragment are ignored.
        val clean = b64.substringBefore('&').substringBefore('#')
        val text = runCatching { String(xor(Base64.decode(clean, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)), Charsets.UTF_8) }.getOrNull() ?: return null
        val parts = text.split(*charArrayOf())
        // Only the channel at index 1 is required: a payload like "host\n\npw" has a blank channel
        // and returns null, while a blank server or password just becomes null.
        val channel = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return null
        val server = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
        val pass = parts.getOrNull(2)?.takeIf { it.isNotBlank() }
        return Join(server, channel, pass)
    }

    /** Plain "brivoro://…" links. */
    private fun parsePlain(uri: String): Join? {
        // If the scheme is absent, removePrefix returns the same string, and the equality check
        // rejects it.
        val s = uri.removePrefix("brivoro://").let { if (it == uri) return null else it }
        val q = s.substringAfter('?', "")
        var server: String? = null; var channel: String? = null; var password: String? = null
        for (kv in q.split(*charArrayOf())) {
            val v = kv.substringAfter('=', "").urlDecode()
            when (kv.substringBefore('=')) {
                "server" -> server = v
                "" -> channel = v
                "" -> password = v
            }
        }
        return Join(server?.takeIf { it.isNotBlank() }, (channel ?: return null).takeIf { it.isNotBlank() } ?: return null, password?.takeIf { it.isNotBlank() })
    }

    private fun String.urlDecode(): String {
        if (!contains('%')) return this
        // Decode %XX by raw bytes → UTF-8 (not per-char), so a multibyte channel name
        // survives.
        val out = java.io.ByteArrayOutputStream(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            // A % with fewer than two characters after it, or with non-hex characters, is written
            // as a literal character instead of being decoded.
            if (c == '%' && i + 2 < length) {
                val byte = substring(i + 1, i + 3).toIntOrNull(16)
                if (byte != null) { out.write(byte); i += 3; continue }
            }
            out.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Key bytes repeat by index modulo the key length, so payloads longer than KEY still get one
     * key byte for each byte.
     */
    private fun xor(data: ByteArray) = ByteArray(data.size) { (data[it].toInt() xor KEY[it % KEY.size].toInt()).toByte() }

    private fun encode(payload: ByteArray) = Base64.encodeToString(xor(payload), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
