package ru.brivoro.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** App-wide "accent theme" toggle.
 *
 *  Backed by a [MutableState] so reading [enabled] from inside a `@Composable` subscribes the
 *  composable to changes. [set] both updates the in-memory state AND persists the choice;
 *  [load] restores the saved preference. Defaults to `true`. */
object ThemeAccent {
    private val enabledState = mutableStateOf(true)

    val enabled: Boolean get() = enabledState.value

    /**
     * A missing key falls back to true, matching the in-memory default.
     */
    fun load(prefs: SharedPreferences) { enabledState.value = prefs.getBoolean("theme_accent", true) }
    fun set(context: Context, on: Boolean) {
        enabledState.value = on
        // This writes to the "gs" file, so load only restores the choice when given that same
        // file.
        context.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().putBoolean("theme_accent", on).apply()
    }
}
