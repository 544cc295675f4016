/*
 * Lazy-list row that shows one centered, bold, small line of text. Both the wording and the color
 * come from the snapshot's connection state, so the row shows progress or an error while
 * connecting, and otherwise a hint to pick a server.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.Snapshot

/** Статус подключения (Connecting / Reconnecting / Error) или подсказка, если не идёт. */
internal class LobbyConnStatusItem(
    private val snap: Snapshot,
    private val accent: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Connecting gives fixed text in the accent color. Reconnecting shows its info in khaki,
        // and Error shows its message in red. Any other state falls through to the dim hint.
        val (text, color) = when (val c = snap.conn) {
            is ConnState.Connecting -> "Подключаюсь…" to accent
            is ConnState.Reconnecting -> c.info to Gs.khaki
            is ConnState.Error -> c.message to Gs.red
            else -> "Выбери сервер и жми «Подключиться»" to Gs.textDim
        }
        // Full width is needed for the centered alignment to center across the whole list row.
        Text(
            text,
            color = color,
            fontSize = Gs.textSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Gs.sHalf),
        )
    }
}
