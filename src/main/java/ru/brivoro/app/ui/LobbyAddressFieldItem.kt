/*
 * Renders the server address input as one lobby list entry. The typed text lives only in the
 * shared MutableState passed in.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class LobbyAddressFieldItem(
    private val addrState: MutableState<String>,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LobbyField(
            value = addrState.value,
            onValueChange = { addrState.value = it },
            placeholder = "Сервер (адрес:порт)",
            accent = accent,
        )
    }
}
