/*
 * Lazy-list row with a section label on the left and a small tappable "search" button on the
 * right. The button is a refresh icon plus text, and a click on it calls onDiscover. The label and
 * button share the accent color passed in.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Заголовок «В ЛОКАЛЬНОЙ СЕТИ» + кнопка «искать». */
internal class LobbyDiscoverHeaderItem(
    private val accent: Color,
    private val onDiscover: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Top padding separates this header from the item above it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = Gs.sStep),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1f lets the label take all the width the button leaves, which pushes the
            // button to the row's end.
            LobbyLabel("В ЛОКАЛЬНОЙ СЕТИ", accent, Modifier.weight(1f))
            // Padding comes after clickable, so the click area includes the padding around the
            // icon and text and is larger than the content. The focus frame comes before
            // clickable, so it wraps that same area.
            Row(
                Modifier
                    .tvFocusFrame(Gs.shapeCard)
                    .clickable { onDiscover() }
                    .padding(horizontal = Gs.sHalf, vertical = Gs.sTight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A null content description is used because the text beside the icon already
                // names the action.
                Icon(Icons.Outlined.Refresh, null, Modifier.size(14.dp), tint = accent)
                Spacer(Modifier.width(Gs.sTight))
                Text("искать", color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
