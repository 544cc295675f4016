/*
 * Renders one public server row in a lazy list, chosen by index. The ping label and colour come
 * from the online state and the ping, and a click only stores the address in the shared addrState,
 * which also decides the highlighted row.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import ru.brivoro.app.core.PublicServerUi

class LobbyPublicServerItem(
    private val items: List<PublicServerUi>,
    private val accent: Color,
    private val addrState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        val addr = prettyAddr("${ui.host}:${ui.port}")
        val pingMs = ui.pingMs
        val pingLabel = when {
            ui.online == false -> "офлайн"
            pingMs != null -> "$pingMs мс"
            else -> "…"
        }
        // Offline wins over any ping; otherwise, for example, 59 ms is green, 60 to 149 is khaki,
        // and 150 and above is red.
        val pingColor = when {
            ui.online == false -> Gs.red
            pingMs == null -> Gs.textDim
            pingMs < 60 -> Gs.green
            pingMs < 150 -> Gs.khaki
            else -> Gs.red
        }
        // Region is appended for display only; selection compares the bare address.
        LobbyServerRow(
            name = ui.name,
            addr = if (ui.region.isBlank()) addr else "$addr · ${ui.region}",
            meta = pingLabel,
            metaColor = pingColor,
            isSelected = addr == addrState.value,
            accent = accent,
            onClick = { addrState.value = addr }
        )
    }
}
