/*
 * Keeps recently chosen emoji as Compose state backed by SharedPreferences. The list is read once
 * at construction and is rewritten as one space-joined string on every push.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Недавние эмодзи — в SharedPreferences, 8 штук. */
class EmojiRecent(private val prefs: SharedPreferences) {
    /** Текущий список, последний выбранный — первым. */
    var items by mutableStateOf(read()); private set

    private fun read(): List<String> =
        (prefs.getString(KEY, "") ?: "").split(SEP).filter { it.isNotBlank() }

    fun push(e: String) {
        // Moves e to the front, removing its earlier copy, then trims the list to MAX.
        items = (listOf(e) + items.filter { it != e }).take(MAX)
        // apply() saves in the background without blocking the caller.
        prefs.edit().putString(KEY, items.joinToString(SEP)).apply()
    }

    private companion object {
        const val KEY = "emoji_recent"
        const val SEP = " "
        const val MAX = 8
    }
}
