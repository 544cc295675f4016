/*
 * Draws one row of a lazy list of maps: the instance holds the list and the states shared with its
 * caller, and its LazyItemScope invoke extension draws the item at a given index. Tapping the row
 * passes the view model, the map and openMap to openMapClick. The edit and delete buttons hand the
 * map to RenameMapAction and DeleteMapAction together with the renaming and deleting states. All
 * three click handlers are remembered, so recomposition reuses them until their keys change.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel

internal class MapItemContent(
    private val items: List<MapItem>,
    private val vm: GsViewModel,
    private val openMap: MutableState<MapItem?>,
    private val accent: Color,
    private val renaming: MutableState<MapItem?>,
    private val deleting: MutableState<MapItem?>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here, so the caller's item count must match this list.
        val map = items[index]
        // Keyed on vm and map, so the same lambda instance survives recomposition until either of
        // them changes.
        val openClick = remember(vm, map) {
            {
                openMapClick(vm, map, openMap)
            }
        }
        // The clip comes before background and clickable, so the card shape also bounds the press
        // ripple. The padding comes after clickable, so the padded area responds to taps too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Gs.shapeCard)
                .background(Gs.panel, Gs.shapeCard)
                .tvFocusFrame(
                    Gs.shapeCard
                )
                .clickable(onClick = openClick)
                .padding(Gs.sStep),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(Gs.panelLight, Gs.shapeCard),
                contentAlignment = Alignment.Center
            ) {
                // A null description marks the icon as decorative, since the title text already
                // names the row.
                Icon(
                    imageVector = Icons.Outlined.Map,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = accent
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(
                        horizontal = Gs.sGroup
                    )
            ) {
                // One line with an ellipsis keeps every row the same height, however long the
                // name.
                Text(map.name, fontWeight = FontWeight.SemiBold, color = Gs.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // If size is an integer type, the division truncates: 1536 shows as 1 КБ.
                Text("${map.size / 1024} КБ", fontSize = Gs.textSmall, color = Gs.textDim)
            }
            val renameClick = remember(map) { RenameMapAction(map, renaming) }
            IconButton(onClick = renameClick) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = "Переименовать",
                    tint = Gs.textDim
                )
            }
            val deleteClick = remember(map) { DeleteMapAction(map, deleting) }
            IconButton(onClick = deleteClick) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Удалить",
                    tint = Gs.offline
                )
            }
        }
    }
}
