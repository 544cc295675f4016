/*
 * Shows the accent-tinted caption above the server address field as a lobby list entry. It spans
 * the full width, with top padding separating it from the entry above.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class LobbyServerLabelItem(
    private val accent: Color,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LobbyLabel("АДРЕС СЕРВЕРА", accent, Modifier.fillMaxWidth().padding(top = Gs.sStep))
    }
}
