/*
 * Lazy-list row that shows the snapshot's public server list error in red if there is one, and
 * otherwise a dim loading message.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.brivoro.app.core.Snapshot

/** Ошибка / загрузка списка публичных серверов. */
internal class PublicServersStatusItem(
    private val snap: Snapshot,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null error is read as still loading. The next line repeats the same null check for the
        // color, so the text and color always match.
        val text = snap.publicServersError ?: "Загружаю список…"
        val color = if (snap.publicServersError != null) Gs.red else Gs.textDim
        Text(
            text,
            color = color,
            fontSize = Gs.textSmall,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Gs.sTight, vertical = Gs.sHalf),
        )
    }
}
