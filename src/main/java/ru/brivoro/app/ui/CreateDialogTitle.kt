/*
 * Composable title for the create dialog. It reads roomMode on each composition, so changing that
 * state switches the title between the new-room and new-channel texts.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class CreateDialogTitle(
    private val accent: Color,
    private val roomMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        GsMenuTitle(if (roomMode.value) "Новая комната" else "Новый канал", accent)
    }
}
