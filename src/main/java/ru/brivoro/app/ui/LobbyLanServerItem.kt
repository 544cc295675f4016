package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import ru.brivoro.app.core.LanServerUi
import uniffi.gsmobile.normalizeAddr

class LobbyLanServerItem(
    private val items: List<LanServerUi>,
    private val accent: Color,
    private val addrState: MutableState<String>,
    private val onConnect: (String, String) -> Unit,
    private val nick: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]
        // Selection uses the prettyAddr form, so addrState must hold that form for isSelected to
        // match; onConnect gets it normalised, as the connect button sends it.
        val addr = prettyAddr("${ui.host}:${ui.port}")
        // Clicking stores the address before connecting, so the row shows as selected.
        LobbyServerRow(
            name = ui.name,
            addr = addr,
            meta = "${ui.users} в сети",
            metaColor = Gs.green,
            isSelected = addr == addrState.value,
            accent = accent,
            onClick = {
                addrState.value = addr
                onConnect(normalizeAddr(addr), nick)
            }
        )
    }
}
