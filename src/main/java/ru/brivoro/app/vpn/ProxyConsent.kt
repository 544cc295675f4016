/*
 * Records which proxy upstreams the user has confirmed, as "channel|lowercased host|port|login"
 * strings in one string set in private preferences. has checks a ProxyUi against that set, while
 * remember and forget read the whole set, change a copy and write it back.
 */
package ru.brivoro.app.vpn

import android.content.Context
import ru.brivoro.app.core.ProxyUi

/**
 * Какие upstream'ы пользователь уже явно подтвердил.
 *
 * Привязка к (канал + хост + порт + логин), а не просто к адресу.
 */
object ProxyConsent {
    private const val PREFS = "gs"
    private const val KEY = "proxy_consent"

    /**
     * The password is left out of the key, so changing only the password keeps consent.
     */
    private fun key(channelId: Long, host: String, port: Int, user: String): String =
        "$channelId|${host.lowercase()}|$port|$user"

    private fun all(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, emptySet()) ?: emptySet()

    fun has(context: Context, p: ProxyUi): Boolean =
        all(context).contains(key(p.channelId, p.host, p.port, p.user))

    fun remember(context: Context, channelId: Long, host: String, port: Int, user: String) {
        // A copy is edited, not the set returned by preferences.
        val next = all(context).toMutableSet().apply { add(key(channelId, host, port, user)) }
        // Храним не больше 32 записей, отбрасывая самые старые.
        while (next.size > 32) next.remove(next.first())
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, next).apply()
    }

    /** Обратная сторона remember. */
    fun forget(context: Context, channelId: Long, host: String, port: Int, user: String) {
        val next = all(context).toMutableSet()
        // Nothing is written when the entry was absent.
        if (!next.remove(key(channelId, host, port, user))) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, next).apply()
    }
}
