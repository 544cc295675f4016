/*
 * Returns row content for a repeat button, which is bold label text in the accent colour drawn
 * with Text rather than PinAction.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal fun PinQrRepeatButtonContent(accent: Color): @Composable RowScope.() -> Unit = {
    Text("Повторить", color = accent, fontWeight = FontWeight.Bold)
}
