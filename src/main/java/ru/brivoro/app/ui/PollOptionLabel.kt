package ru.brivoro.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Подпись варианта опроса: «Вариант N», нумерация с единицы.
 */
internal class PollOptionLabel(
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        // index is zero-based, so index 0 shows «Вариант 1».
        Text("Вариант ${index + 1}", color = Gs.textDim, fontSize = Gs.textSmall)
    }
}
