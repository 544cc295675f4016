/*
 * Builds the lobby's centered title block. It has a logo, then a two-word title, then a small
 * dimmed subtitle. The title is split across two Text calls so each word can take its own color
 * while both share size, weight and spacing.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LobbyHeaderItem(
    private val accent: Color,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Bottom padding separates the header from the next list entry. Children are centered
        // horizontally across the full width.
        Column(
            Modifier.fillMaxWidth().padding(bottom = Gs.sTight),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is drawn at 64 dp in the same accent used for the second title word.
            GsLogo(accent, 64.dp)
            Spacer(Modifier.height(Gs.sGroup))
            // «МОЙ» — основным цветом текста, «ЭФИР» — акцентом.
            Row(verticalAlignment = Alignment.Top) {
                // The trailing space inside the first string provides the word gap. Top alignment
                // keeps both words level by their top edges.
                Text("МОЙ ", fontSize = Gs.textDisplay, fontWeight = FontWeight.Black,
                    color = Gs.text, letterSpacing = 3.sp)
                Text("ЭФИР", fontSize = Gs.textDisplay, fontWeight = FontWeight.Black,
                    color = accent, letterSpacing = 3.sp)
            }
            Spacer(Modifier.height(Gs.sTight))
            // Uses the same 3 sp letter spacing as the title but a smaller, lighter, dimmer style.
            Text("СВЯЗЬ ДЛЯ КАНАЛА", fontSize = Gs.textMicro, fontWeight = FontWeight.SemiBold,
                color = Gs.textDim, letterSpacing = 3.sp)
        }
    }
}
