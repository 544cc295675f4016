/*
 * Draws a microphone level bar that polls the core every 100 ms and stores the result in a
 * remembered state. Each new value recomposes the inner bar, which fills that fraction of the
 * track.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.brivoro.app.core.CoreBridge

/**
 * Содержимое карточки микрофона: подпись и полоса уровня, закрашенная цветом [accent].
 */
internal class MicSectionContent(private val accent: Color) {
    @Composable
    fun ColumnScope.content() {
        var level by remember { mutableFloatStateOf(0f) }
        // The Unit key starts the loop once per entry into composition, and leaving composition
        // cancels it, which ends the endless loop.
        LaunchedEffect(Unit) {
            while (true) {
                // Clamping keeps the fraction valid for fillMaxWidth, so a reading of 1.3 draws a
                // full bar.
                level = micLevel().coerceIn(0f, 1f)
                kotlinx.coroutines.delay(100)
            }
        }
        Text("Уровень микрофона", fontSize = Gs.textBody, color = Gs.text)
        Box(Modifier.fillMaxWidth().height(10.dp).background(Gs.extreme, Gs.shapeTight)) {
            // A level of 0.25 fills a quarter of the track's width.
            Box(Modifier.fillMaxWidth(level).height(10.dp).background(accent, Gs.shapeTight))
        }
    }
}

/** Уровень микрофона, который видит ядро (RMS последнего кадра, 0..1). */
fun micLevel(): Float = CoreBridge.get().micLevel()
