package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A full-width row that calls onClick when clicked; locked only changes the dot and text colors.
 */
@Composable
private fun ShareRow(label: String, locked: Boolean, accent: Color, onClick: () -> Unit) {
    // The same shape feeds clip, background and focus frame so their outlines match. Padding comes
    // last, so the click area and frame cover the padded row.
    val shape = Gs.shapeCard
    // Точка-индикатор и текст: при locked — accent и основной цвет текста, иначе приглушённые цвета.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(Gs.panel, shape).tvFocusFrame(shape).clickable(onClick = onClick).padding(horizontal = Gs.sGroup, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(if (locked) accent else Gs.extreme, CircleShape))
        Spacer(Modifier.width(Gs.sGroup))
        Text(label, color = if (locked) Gs.text else Gs.textDim, fontSize = Gs.textSmall)
    }
}
