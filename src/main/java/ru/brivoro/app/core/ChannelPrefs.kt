/*
 * Stores channel UI state in SharedPreferences, with each key prefixed by a server scope so that
 * different servers keep separate values. A scope is the normalized server passed in, else the
 * normalized stored "addr" value, else the normalized default address. key() joins the scope and a
 * name, and every getter and setter goes through it. A setter given null removes the key. Values
 * saved under older unscoped keys are not seen by the getters until migrate() has copied them.
 */
package ru.brivoro.app.core

import android.content.SharedPreferences
import uniffi.gsmobile.normalizeAddr

/** Per-server persisted channel UI state (subscriptions, last channel/room, channel passwords) */
object ChannelPrefs {
    private const val SUBS = "subs"
    private const val LAST_CHANNEL = "last_channel"
    private const val LAST_ROOM = "last_room"
    private const val PW = "pw_"
    private const val MIGRATED = "prefs_scoped"
    const val DEFAULT_ADDR = "voice.example:7001"

    fun norm(addr: String?): String {
        // Null or blank input yields an empty string, which scope() treats as absent.
        val t = addr?.trim().orEmpty(); if (t.isEmpty()) return ""
        // If normalizeAddr throws, the trimmed text is used as it is.
        return runCatching { normalizeAddr(t) }.getOrElse { t }
    }
    /** ID scope servera (normalizovannyj). Esli skazan - on, inache addr iz pref ili DEFAULT */
    fun scope(prefs: SharedPreferences, server: String? = null): String {
        val fromServer = norm(server)
        if (fromServer.isNotEmpty()) return fromServer
        val addr = norm(prefs.getString("addr", null))
        return addr.ifEmpty { norm(DEFAULT_ADDR) }
    }
    /** Scope dlya snapshota: server iz snapshota */
    fun scope(snap: Snapshot?, prefs: SharedPreferences): String = scope(prefs, snap?.server)
    /**
     * Example: scope "a:1" with name "subs" gives "a:1|subs", and a password for channel "lobby"
     * is stored under "a:1|pw_lobby".
     */
    fun key(scope: String, name: String) = "$scope|$name"

    fun subs(prefs: SharedPreferences, scope: String): Set<String> =
        prefs.getStringSet(key(scope, SUBS), emptySet())!!.toSet()
    fun setSubs(prefs: SharedPreferences, scope: String, value: Set<String>) =
        prefs.edit().putStringSet(key(scope, SUBS), value).apply()

    fun lastChannel(prefs: SharedPreferences, scope: String): String? =
        prefs.getString(key(scope, LAST_CHANNEL), null)
    fun setLastChannel(prefs: SharedPreferences, scope: String, name: String?) {
        val k = key(scope, LAST_CHANNEL)
        if (name != null) prefs.edit().putString(k, name).apply() else prefs.edit().remove(k).apply()
    }

    fun lastRoom(prefs: SharedPreferences, scope: String): String? =
        prefs.getString(key(scope, LAST_ROOM), null)
    fun setLastRoom(prefs: SharedPreferences, scope: String, name: String?) {
        val k = key(scope, LAST_ROOM)
        if (name != null) prefs.edit().putString(k, name).apply() else prefs.edit().remove(k).apply()
    }

    fun password(prefs: SharedPreferences, scope: String, channel: String): String? =
        prefs.getString(key(scope, PW + channel), null)
    fun setPassword(prefs: SharedPreferences, scope: String, channel: String, pw: String?) {
        val k = key(scope, PW + channel)
        if (pw != null) prefs.edit().putString(k, pw).apply() else prefs.edit().remove(k).apply()
    }
    /** Perenosit parol kanala so starogo imeni na novoe */
    fun renamePassword(prefs: SharedPreferences, scope: String, old: String, new: String) {
        // Nothing changes when the old name has no saved password.
        val pw = password(prefs, scope, old) ?: return
        // The remove and the put share one editor, so both are applied together.
        prefs.edit().remove(key(scope, PW + old)).putString(key(scope, PW + new), pw).apply()
    }

    /** Odnokratnaya migraciya legacy-kljuchej (bez scope) v tekushchij scope */
    fun migrate(prefs: SharedPreferences) {
        // The MIGRATED flag makes the copy run once, and later calls return at once.
        if (prefs.getBoolean(MIGRATED, false)) return
        // No server is passed here, so the scope comes from the stored addr or the default.
        val scope = scope(prefs)
        val ed = prefs.edit()
        // Unscoped keys are copied and not removed, so they remain in the prefs file.
        for ((k, v) in prefs.all) {
            when {
                // Only the String members of the stored set are kept.
                k == SUBS && v is Set<*> -> ed.putStringSet(key(scope, SUBS), v.filterIsInstance<String>().toSet())
                (k == LAST_CHANNEL || k == LAST_ROOM || k.startsWith(PW)) && v is String ->
                    ed.putString(key(scope, k), v)
            }
        }
        // The flag is written in the same editor as the copied values.
        ed.putBoolean(MIGRATED, true).apply()
    }
}
