package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import ru.brivoro.app.core.ChannelUi

/** Свернуть/раскрыть канал; набор свёрнутых сохраняется в настройках. */
internal fun ChannelCollapseAction(
    ch: ChannelUi, collapsed: MutableState<Set<String>>, prefs: SharedPreferences,
): () -> Unit = {
    val id = ch.id.toString()
    val updated = if (id in collapsed.value) collapsed.value - id else collapsed.value + id
    collapsed.value = updated
    prefs.edit().putStringSet("rooms_collapsed", updated).apply()
}
