/*
 * Lazy-list row holding only the public servers section label, stretched to full width.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Заголовок «ПУБЛИЧНЫЕ СЕРВЕРЫ». */
internal class LobbyPublicServersHeaderItem(
    private val accent: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The top padding uses the same step as the local-network header, so the two sections are
        // spaced alike.
        LobbyLabel(
            "ПУБЛИЧНЫЕ СЕРВЕРЫ", accent,
            Modifier
                .fillMaxWidth()
                .padding(top = Gs.sStep),
        )
    }
}
