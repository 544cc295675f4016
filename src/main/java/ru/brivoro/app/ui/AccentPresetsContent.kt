/*
 * Draws one row of round colour swatches, one for each entry of Gs.accentPresets, and rings the
 * swatch whose position equals accentIdx. The caller owns the selection. A tap only passes the
 * index to onAccent, so the ring moves after the caller recomposes with the new accentIdx.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AccentPresetsContent(accentIdx: Int, onAccent: (Int)->Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        // Only the colour half of each preset pair is read. If accentIdx is outside 0 until the
        // preset count, no swatch is ringed.
        Gs.accentPresets.forEachIndexed { i, (_, c) ->
            Box(Modifier.size(34.dp).clip(CircleShape).background(c, CircleShape)
                .border(if (i == accentIdx) Gs.sHair else 0.dp,
                        if (i == accentIdx) Gs.text else Color.Transparent, CircleShape)
                .tvFocusFrame(CircleShape)
                .clickable { onAccent(i) })
        }
    }
}
